// Stand-in for Jobs Reborn: one job and its boost.
package com.gamingmesh.jobs.container;

public class Job {

    private final String name;
    private BoostMultiplier boost = new BoostMultiplier();

    public Job(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BoostMultiplier getBoost() {
        return boost;
    }

    public void setBoost(BoostMultiplier boost) {
        this.boost = boost;
    }
}
