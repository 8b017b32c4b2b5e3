// Stand-in for Jobs Reborn: the titles a level earns.
package com.gamingmesh.jobs.config;

import java.util.List;

import com.gamingmesh.jobs.container.Title;

public class TitleManager {

    private final List<Title> titles = List.of(new Title("&7Novice", 0), new Title("&aApprentice", 10),
            new Title("&bJourneyman", 25), new Title("&6Master", 50));

    /** The highest title the level reaches, the same for every job; null below the first. */
    public Title getTitle(int level, String jobName) {
        Title best = null;
        for (Title title : titles) {
            if (level >= title.getLevelReq()) {
                best = title;
            }
        }
        return best;
    }
}
