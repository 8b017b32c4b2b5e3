package dorsavik.lichdenmarket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Physical stalls: blocks in the world that open a section when a player right-clicks them.
 *
 * A post is simply a block an admin designates with /lichdenmarket post, and it keeps whatever
 * texture the builder placed there.
 *
 * The block is remembered by coordinate rather than by a marker on the block, so nothing is ever
 * written into the world.
 */
final class Posts {

    /**
     * Keyed by world:x:y:z. Insertion order fixes the order of describe() and of posts.yml.
     */
    private final Map<String, String> posts = new LinkedHashMap<>();
    private final File file;
    private final Logger log;

    Posts(File file, Logger log) {

        this.file = file;

        this.log = log;
    }

    /** Number of designated posts. */
    int size() {

        return posts.size();
    }

    /** Name of the stall a block belongs to, or null when it is not a post. */
    String sectionAt(Location location) {

        return posts.get(key(location));
    }

    /** Designate a block as a post for a stall, replacing anything already there. */
    void set(Location location, String section) {

        // Written to disk on every change.
        posts.put(key(location), section);

        save();
    }

    /** Remove the post at a block, returning false when there was none. */
    boolean remove(Location location) {

        if (posts.remove(key(location)) == null) {

            return false;
        }
        save();

        return true;
    }

    List<String> describe() {

        List<String> lines = new ArrayList<>();

        for (Map.Entry<String, String> entry : posts.entrySet()) {

            lines.add(entry.getValue() + " at " + entry.getKey());
        }
        return lines;
    }

    void load() {

        // Cleared first so a reload drops posts no longer in the file.
        posts.clear();

        if (!file.isFile()) {

            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        for (String coordinate : yaml.getKeys(false)) {
            // A key is world:x:y:z and a value is the stall it opens.
            String section = yaml.getString(coordinate);

            // Blank entries are dropped.
            if (section != null && !section.isBlank()) {

                posts.put(coordinate, section);
            }
        }
    }

    void save() {

        YamlConfiguration yaml = new YamlConfiguration();

        yaml.options().setHeader(List.of(
                "Market posts: a block that opens a stall when it is right-clicked.",
                "One entry per post, world:x:y:z followed by the stall name.",
                "Set one in game with /lichdenmarket post set <stall> and then click the block."));

        for (Map.Entry<String, String> entry : posts.entrySet()) {

            yaml.set(entry.getKey(), entry.getValue());
        }
        try {

            File parent = file.getParentFile();

            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {

                // If the folder can't be made, nothing is written and the catch below says so.
                throw new IOException("could not make the folder " + parent);
            }
            yaml.save(file);
        } catch (IOException ex) {

            // A post we could not save is lost when the server stops. Worth saying so.
            log.warning("Could not write posts.yml: " + ex.getMessage());
        }
    }

    /** Drop posts pointing at stalls that no longer exist. */
    void prune(Catalog catalog) {

        // Written only when something was dropped.
        if (posts.entrySet().removeIf(entry -> catalog.section(entry.getValue()) == null)) {

            save();
        }
    }

    private static String key(Location location) {

        World world = location.getWorld();

        // Uses block coordinates, so any point inside a block gives the same key, e.g.
        // world:10:64:-3. A location without a world is filed under "world".
        return (world == null ? "world" : world.getName()) + ":"

                + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }
}
