// Stand-in for RealisticSeasons: each world's season and date; the clock follows the world's time.
package me.casperge.realisticseasons.api;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.World;

import me.casperge.realisticseasons.calendar.Date;
import me.casperge.realisticseasons.season.Season;
import standin.StandInWorld;

public class SeasonsAPI {

    private static SeasonsAPI instance = new SeasonsAPI();

    private final Map<String, Season> seasons = new HashMap<>();
    private final Map<String, Date> dates = new HashMap<>();

    public static SeasonsAPI getInstance() {
        return instance;
    }

    /** A fresh start: no world has a season yet. */
    public static void reset() {
        instance = new SeasonsAPI();
    }

    /** A world starts in spring, on the first of March. */
    public Season getSeason(World world) {
        return seasons.getOrDefault(world.getName(), Season.SPRING);
    }

    public void setSeason(World world, Season season) {
        seasons.put(world.getName(), season);
    }

    public Date getDate(World world) {
        return dates.getOrDefault(world.getName(), new Date(1, 3));
    }

    public void setDate(World world, Date date) {
        dates.put(world.getName(), date);
    }

    public String getCurrentMonthName(World world) {
        return Month.of(getDate(world).getMonth()).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** Minecraft's clock: tick 0 is 06:00 and a day is 24000 ticks. */
    public int getHours(World world) {
        return (int) ((((StandInWorld) world).getTime() / 1000 + 6) % 24);
    }

    public int getMinutes(World world) {
        return (int) (((StandInWorld) world).getTime() % 1000 * 60 / 1000);
    }
}
