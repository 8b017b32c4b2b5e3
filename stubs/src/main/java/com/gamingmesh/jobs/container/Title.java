// Stand-in for Jobs Reborn: a title, from its level on.
package com.gamingmesh.jobs.container;

public class Title {

    private final String name;
    private final int levelReq;

    public Title(String name, int levelReq) {
        this.name = name;
        this.levelReq = levelReq;
    }

    public String getName() {
        return name;
    }

    public int getLevelReq() {
        return levelReq;
    }
}
