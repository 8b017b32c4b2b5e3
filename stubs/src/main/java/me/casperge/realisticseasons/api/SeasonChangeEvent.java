// Stand-in for RealisticSeasons: fired when a world's season changes.
package me.casperge.realisticseasons.api;

import org.bukkit.World;
import org.bukkit.event.Event;

import me.casperge.realisticseasons.season.Season;

public class SeasonChangeEvent extends Event {

    private final World world;
    private final Season season;

    public SeasonChangeEvent(World world, Season season) {
        this.world = world;
        this.season = season;
    }

    public World getWorld() {
        return world;
    }

    public Season getNewSeason() {
        return season;
    }
}
