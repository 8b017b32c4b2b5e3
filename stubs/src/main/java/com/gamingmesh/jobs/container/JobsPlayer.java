// Stand-in for Jobs Reborn: one player's jobs, the first being their main one.
package com.gamingmesh.jobs.container;

import java.util.ArrayList;
import java.util.List;

public class JobsPlayer {

    private final List<JobProgression> progression = new ArrayList<>();

    public List<JobProgression> getJobProgression() {
        return progression;
    }
}
