// Stand-in for Jobs Reborn: the server's jobs, the players' progress in them, titles by level.
package com.gamingmesh.jobs;

import java.util.ArrayList;
import java.util.List;

import com.gamingmesh.jobs.config.TitleManager;
import com.gamingmesh.jobs.container.Job;

public final class Jobs {

    private static final List<Job> JOBS = new ArrayList<>();
    private static PlayerManager players = new PlayerManager();
    private static final TitleManager TITLES = new TitleManager();

    static {
        reset();
    }

    private Jobs() {
    }

    /** The jobs a fresh server knows, with no boosts and no players. */
    public static void reset() {
        JOBS.clear();
        for (String name : new String[] {"Farmer", "Miner", "Woodcutter", "Fisherman", "Hunter", "Builder"}) {
            JOBS.add(new Job(name));
        }
        players = new PlayerManager();
    }

    public static List<Job> getJobs() {
        return JOBS;
    }

    /** The job of that name in any case, or null. */
    public static Job getJob(String name) {
        for (Job job : JOBS) {
            if (job.getName().equalsIgnoreCase(name)) {
                return job;
            }
        }
        return null;
    }

    public static PlayerManager getPlayerManager() {
        return players;
    }

    public static TitleManager getTitleManager() {
        return TITLES;
    }
}
