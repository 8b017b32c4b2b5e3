package dorsavik.lichdenmarket;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads {@code quests.yml} files from the sub-folders of a quest folder and collects every material
 * that an item objective asks for into a wanted list.
 */
final class QuestHook {

    /** The objective types that want items. Anything else carries no materials. */
    private static final Set<String> ITEM_OBJECTIVES = Set.of(
            "deliveritems", "consumeitems", "collectitems", "craftitems");

    /** Wanted materials. Names that match no material are skipped on read. */
    private final Set<Material> wanted = new HashSet<>();

    private int questsRead;

    int size() {
        return wanted.size();
    }

    /** The quests whose objectives were read, for the status line. */
    int questsRead() {
        return questsRead;
    }

    boolean asksFor(Material material) {
        return wanted.contains(material);
    }

    /**
     * Re-reads the {@code quests.yml} of every sub-folder of the given quest folder. It never throws;
     * an unreadable file is logged and skipped.
     */
    void load(File pluginsFolder, String questFolder, Logger log) {
        // Clearing first means a reload drops materials no longer asked for, and an early return
        // below leaves the list empty rather than stale.
        wanted.clear();
        questsRead = 0;

        File quests = new File(pluginsFolder, questFolder);
        if (!quests.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, which the check below turns into an empty list.
        File[] categories = quests.listFiles(File::isDirectory);
        if (categories == null) {
            return;
        }
        for (File category : categories) {
            File file = new File(category, "quests.yml");
            if (!file.isFile()) {
                continue;
            }
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // An empty file loads as null, which readCategory treats like a file without a
                // quests table.
                readCategory(new Yaml().load(reader));
            } catch (IOException | RuntimeException e) {
                log.log(Level.FINE, "Could not read " + file.getPath() + " for the wanted list", e);
            }
        }
    }

    /** {@code quests:{uuid:{objectives:{uuid:{...}}}}} - a category without a quests table adds nothing. */
    private void readCategory(Object root) {
        Map<?, ?> quests = child(root, "quests");
        if (quests == null) {
            return;
        }
        for (Object quest : quests.values()) {
            // Every quest counts, including those without objectives or item objectives.
            questsRead++;
            Map<?, ?> objectives = child(quest, "objectives");
            if (objectives == null) {
                continue;
            }
            for (Object objective : objectives.values()) {
                if (!(objective instanceof Map<?, ?> o)) {
                    continue;
                }
                Object type = o.get("objectiveType");
                // The type is matched case-insensitively, so "DeliverItems" and "deliveritems"
                // both count.
                if (type == null || !ITEM_OBJECTIVES.contains(String.valueOf(type).toLowerCase(Locale.ROOT))) {
                    continue;
                }
                Object materials = child(child(child(o, "specifics"), "itemStackSelection"), "materials");
                if (!(materials instanceof Map<?, ?> names)) {
                    continue;
                }
                for (Object name : names.values()) {
                    if (name == null) {
                        continue;
                    }
                    // Names are trimmed first; matchMaterial drops the minecraft: prefix, upper-cases
                    // and gives null for unknown names, which are skipped.
                    Material material = Material.matchMaterial(String.valueOf(name).trim());
                    if (material != null) {
                        wanted.add(material);
                    }
                }
            }
        }
    }

    /**
     * Null when the node is not a map or the key is missing or not a map, so calls can be chained
     * without checks.
     */
    private static Map<?, ?> child(Object node, String key) {
        return node instanceof Map<?, ?> m && m.get(key) instanceof Map<?, ?> value ? value : null;
    }
}
