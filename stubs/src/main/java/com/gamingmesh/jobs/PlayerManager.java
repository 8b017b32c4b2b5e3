// Stand-in for Jobs Reborn: each player's record.
package com.gamingmesh.jobs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.gamingmesh.jobs.container.JobsPlayer;

import org.bukkit.entity.Player;

/**
 * Gives each player UUID one record, created empty on first request and then reused.
 */
public class PlayerManager {

    private final Map<UUID, JobsPlayer> players = new HashMap<>();

    public JobsPlayer getJobsPlayer(Player player) {
        return players.computeIfAbsent(player.getUniqueId(), id -> new JobsPlayer());
    }
}
