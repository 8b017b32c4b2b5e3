// Stand-in for Jobs Reborn: a player's level in one job.
package com.gamingmesh.jobs.container;

public class JobProgression {

    private final Job job;
    private final int level;

    public JobProgression(Job job, int level) {
        this.job = job;
        this.level = level;
    }

    public Job getJob() {
        return job;
    }

    public int getLevel() {
        return level;
    }
}
