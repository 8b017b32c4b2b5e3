// Stand-in for the Paper/Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;

public interface Player extends HumanEntity, OfflinePlayer {

    World getWorld();

    Location getLocation();

    void updateInventory();

    boolean performCommand(String command);

    /** The block in sight within that distance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
