package dorsavik.lichdenmarket;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bridge to RealisticSeasons. Calls are made reflectively so the plugin does not need to be a
 * compile-time dependency; every call is guarded.
 */
final class SeasonHook {

    private final Plugin plugin;
    /**
     * An empty string means the season is unknown; refreshIfUnknown and watch rely on that.
     */
    private String season = "";
    private String date = "";
    private boolean eventHooked;

    SeasonHook(Plugin plugin) {
        this.plugin = plugin;
    }

    static boolean available() {
        return Bukkit.getPluginManager().isPluginEnabled("RealisticSeasons");
    }

    String season() {
        return season;
    }

    String seasonName() {
        return season.isEmpty() ? "" : Text.capitalise(season);
    }

    /** Current in-game date as day and month name, or an empty string when unavailable. */
    String date() {
        return date;
    }

    /** Whether the season-changed event listener was registered. */
    boolean eventHooked() {
        return eventHooked;
    }

    /** Asks RealisticSeasons for the season, but only if an earlier poll came up empty. */
    void refreshIfUnknown() {
        if (season.isEmpty() && available()) {
            refresh();
        }
    }

    /** Returns whether the season changed. */
    boolean refresh() {
        World world = mainWorld();
        if (world == null || !available()) {
            return false;
        }
        // read gives an empty string on any failure, so a failed read after a known season counts
        // as a change.
        String current = read(world);
        // The date is updated even when the season stays the same.
        date = readDate(world);
        if (current.equals(season)) {
            return false;
        }
        season = current;
        return true;
    }

    /**
     * Keeps the season up to date: polls until a first season is known, listens for the season-changed
     * event, and, when {@code refreshMinutes} is positive, re-reads the season on a fixed interval.
     */
    void watch(Runnable onChange, Runnable onFirstSeason, int refreshMinutes) {
        refresh();
        if (available() && season.isEmpty()) {
            // Polls every five seconds and gives up after 24 tries.
            final int[] tries = {0};
            // A one-element array lets the task cancel itself; poll[0] is set before the first run
            // because the first run waits 100 ticks.
            BukkitTask[] poll = new BukkitTask[1];
            poll[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (refresh()) {
                    plugin.getLogger().info("Season answered by RealisticSeasons: "
                            + seasonName() + ".");
                    onFirstSeason.run();
                    poll[0].cancel();
                } else if (++tries[0] >= 24) {
                    plugin.getLogger().warning("RealisticSeasons reported no season for two minutes; "
                            + "the poll keeps asking.");
                    poll[0].cancel();
                }
            }, 100L, 100L);
        }
        if (available()) {
            try {
                // Looked up by name so RealisticSeasons is not needed at compile time; a missing
                // class lands in the catch.
                Class<?> type = Class.forName("me.casperge.realisticseasons.api.SeasonChangeEvent");
                // An empty Listener with an executor lambda; MONITOR priority only observes, and
                // cancelled events are ignored.
                Bukkit.getPluginManager().registerEvent(
                        type.asSubclass(Event.class), new Listener() {
                        }, EventPriority.MONITOR, (listener, event) -> {
                    // Re-read the season a second after the event fires.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        refresh();
                        // onChange runs after every event, even when refresh saw no change.
                        onChange.run();
                    }, 20L);
                }, plugin, true);
                eventHooked = true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning("RealisticSeasons season event not reachable, "
                        + "the market will poll instead: " + e.getMessage());
            }
        }
        if (refreshMinutes > 0) {
            // 20 ticks per second: 5 minutes gives 5 × 60 × 20 = 6000 ticks.
            long interval = refreshMinutes * 60L * 20L;
            Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (refresh()) {
                    onChange.run();
                }
            }, interval, interval);
        }
    }

    /** Current in-game time as {@code HH:mm}, for example {@code 09:32}, or an empty string. */
    String time() {
        World world = mainWorld();
        if (world == null || !available()) {
            return "";
        }
        try {
            Class<?> api = Class.forName("me.casperge.realisticseasons.api.SeasonsAPI");
            Object instance = api.getMethod("getInstance").invoke(null);
            // The cast unboxes an Integer; any other result throws ClassCastException, which the
            // catch turns into an empty string.
            int hours = (int) api.getMethod("getHours", World.class).invoke(instance, world);
            int minutes = (int) api.getMethod("getMinutes", World.class).invoke(instance, world);
            // Hours 9 and minutes 5 give "09:05".
            return String.format("%02d:%02d", hours, minutes);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static World mainWorld() {
        List<World> worlds = Bukkit.getWorlds();
        // The first loaded world, or null before any world is loaded.
        return worlds.isEmpty() ? null : worlds.get(0);
    }

    private static String read(World world) {
        try {
            Class<?> api = Class.forName("me.casperge.realisticseasons.api.SeasonsAPI");
            Object instance = api.getMethod("getInstance").invoke(null);
            Object season = api.getMethod("getSeason", World.class).invoke(instance, world);
            // Lower-cased so the comparison in refresh does not depend on how the season value
            // spells itself.
            return season == null ? "" : season.toString().toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static String readDate(World world) {
        try {
            Class<?> api = Class.forName("me.casperge.realisticseasons.api.SeasonsAPI");
            Object instance = api.getMethod("getInstance").invoke(null);
            Object date = api.getMethod("getDate", World.class).invoke(instance, world);
            String month = String.valueOf(api.getMethod("getCurrentMonthName", World.class).invoke(instance, world));
            // getDay is called reflectively on whatever getDate returned; day 12 and month "March"
            // give "12 March".
            return date == null ? "" : date.getClass().getMethod("getDay").invoke(date) + " " + month;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }
}
