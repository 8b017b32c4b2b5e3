/*
 * Loads the market's stalls from the data folder. Each enabled YAML file under sections becomes a
 * Section, and the file with the same name under shops supplies that stall's goods, read page by
 * page. load clears all state and rebuilds it. It sorts the stalls by slot and registers them in
 * that order, so the lowest-slot stall claims a material in the sell index first. The lookup
 * methods only read the maps filled by the last load, and return nothing before one has run.
 */
package dorsavik.lichdenmarket;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The stalls: one section file and one shop file per stall, read directly
 * from the data folder in EconomyShopGUI's layout.
 */
final class Catalog {

    /** One stall: one section file, and the shop file beside it. */
    static final class Section {
        /**
         * The file name without its .yml ending. It is the key in the sections map and the stall
         * name stored on each MarketItem.
         */
        final String name;
        final Material icon;
        final String displayName;
        final int slot;
        final String title;
        /**
         * Defaults to the title with its formatting removed by Text.strip, unless the file sets
         * keeper.
         */
        final String keeper;
        final String keeperNpc;
        final List<String> description;
        /** The careers this stall lists. */
        final List<String> careers;
        /**
         * Filled by readShop in page order, then slot order within each page.
         */
        final List<MarketItem> items = new ArrayList<>();

        Section(String name, Material icon, String displayName, int slot,
                String title, String keeper, String keeperNpc,
                List<String> description, List<String> careers) {
            this.name = name;
            this.icon = icon;
            this.displayName = displayName;
            this.slot = slot;
            this.title = title;
            this.keeper = keeper;
            // A null becomes an empty string, so callers need no null check. Trimming and
            // lowercasing with Locale.ROOT make later comparisons independent of stray spaces and
            // the server's locale.
            this.keeperNpc = keeperNpc == null ? "" : keeperNpc.trim().toLowerCase(Locale.ROOT);
            this.description = description;
            this.careers = careers;
        }

        /** Whether this stall lists the given career. */
        boolean paysCareer(String career) {
            // The comparison ignores case, so "Farmer" in the stall file matches a career reported
            // as "farmer".
            if (career == null) return false;
            for (String c : careers) if (c.equalsIgnoreCase(career)) return true;
            return false;
        }
    }

    /** Keyed by the stall's file name. */
    private final Map<String, Section> sections = new LinkedHashMap<>();
    /** The same item may stand on two stalls; the first one wins on a sell. */
    private final Map<Material, MarketItem> byMaterial = new LinkedHashMap<>();
    /**
     * Counts every listing, including a material repeated on several stalls, so it can exceed the
     * number of entries in byMaterial.
     */
    private int itemCount;

    int itemCount() { return itemCount; }
    int sectionCount() { return sections.size(); }

    /**
     * Returns a fresh list in slot order; the Section objects inside it are the catalog's own.
     */
    List<Section> sections() { return new ArrayList<>(sections.values()); }

    /**
     * Tries the exact map key first, then a case-insensitive scan, so "Farm" still finds the stall
     * loaded from farm.yml.
     */
    Section section(String name) {
        if (name == null) return null;
        Section direct = sections.get(name);
        if (direct != null) return direct;
        for (Section section : sections.values()) {
            if (section.name.equalsIgnoreCase(name)) return section;
        }
        return null;
    }

    MarketItem item(Material material) {
        return material == null ? null : byMaterial.get(material);
    }

    /**
     * Goes stall by stall in slot order and keeps duplicates, so one material can appear more than
     * once.
     */
    List<MarketItem> allItems() {
        List<MarketItem> all = new ArrayList<>();
        for (Section section : sections.values()) all.addAll(section.items);
        return all;
    }

    void load(File dataFolder, Logger log) {
        // Clearing first makes this a full reload: a stall whose file was removed or disabled
        // disappears.
        sections.clear();
        byMaterial.clear();
        itemCount = 0;

        File sectionsDir = new File(dataFolder, "sections");
        File shopsDir = new File(dataFolder, "shops");
        // The suffix check ignores case, so farm.YML is read too; listFiles returns null when the
        // folder is missing or unreadable.
        File[] files = sectionsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // The maps were already cleared, so the market stays empty rather than keeping the
        // previous stalls.
        if (files == null || files.length == 0) {
            log.severe("No stalls found in " + sectionsDir.getPath() + ". The market has nothing to show.");
            return;
        }

        List<Section> found = new ArrayList<>();
        for (File source : files) {
            // Drops the last four characters, the .yml ending the filter guaranteed.
            String name = source.getName().substring(0, source.getName().length() - 4);
            YamlConfiguration config = YamlConfiguration.loadConfiguration(source);
            // A stall with enable: false is neither listed nor indexed; a missing key counts as
            // enabled.
            if (!config.getBoolean("enable", true)) continue;

            // A missing or unknown icon material falls back to CHEST.
            Material icon = material(config.getString("item.material"), Material.CHEST);
            int slot = config.getInt("slot", 0);
            // The default display name for farm.yml is "&e&lfarm", and the title defaults to the
            // display name.
            String displayName = config.getString("item.displayname", "&e&l" + name);
            String title = config.getString("title", displayName);

            Section section = new Section(name, icon, displayName, slot, title,
                    config.getString("keeper", Text.strip(title)),
                    config.getString("keeper-npc", ""),
                    config.getStringList("description"),
                    config.getStringList("careers"));

            // The shop file must carry exactly the same file name, including the case of its
            // ending.
            File wares = new File(shopsDir, source.getName());
            if (!wares.exists()) {
                log.warning("Stall " + name + " has no shops/" + source.getName() + ", it will be empty.");
            } else {
                readShop(section, YamlConfiguration.loadConfiguration(wares), log);
            }
            found.add(section);
        }

        // The sort is stable, so stalls with equal slots keep the order listFiles returned.
        found.sort(Comparator.comparingInt(s -> s.slot));
        for (Section section : found) {
            sections.put(section.name, section);
            for (MarketItem item : section.items) {
                // putIfAbsent keeps the first claimant, which is the stall with the lower slot.
                MarketItem claimed = byMaterial.putIfAbsent(item.material, item);
                if (claimed != null) {
                    log.warning(item.material.name() + " is listed on both " + claimed.section
                            + " and " + section.name + ". Selling outside the stall screen will use the "
                            + claimed.section + " price.");
                }
                itemCount++;
            }
        }
    }

    /**
     * EconomyShopGUI's page format: items under pages.N.items. Page names and
     * item keys are sorted by their trailing number, so nineteen comes after
     * two, which the YAML key order does not promise.
     */
    private void readShop(Section section, YamlConfiguration shop, Logger log) {
        ConfigurationSection pages = shop.getConfigurationSection("pages");
        // A shop file without pages leaves the stall empty and raises no warning.
        if (pages == null) return;
        List<String> pageNames = new ArrayList<>(pages.getKeys(false));
        // For example, page1, page19 and page2 sort as 1, 2, 19. Keys with no trailing digits sort
        // last.
        pageNames.sort(Comparator.comparingInt(Catalog::trailingNumber));

        for (String pageName : pageNames) {
            ConfigurationSection contents = pages.getConfigurationSection(pageName + ".items");
            if (contents == null) continue;
            List<String> slots = new ArrayList<>(contents.getKeys(false));
            slots.sort(Comparator.comparingInt(Catalog::trailingNumber));

            for (String slot : slots) {
                ConfigurationSection entry = contents.getConfigurationSection(slot);
                if (entry == null) continue;
                // The material key is preferred; item is read only when material is absent.
                String name = entry.getString("material", entry.getString("item"));
                Material material = material(name, null);
                // An unknown good is skipped with a warning, and the rest of the page still loads.
                if (material == null) {
                    log.warning("Stall " + section.name + " lists an unknown good '" + name + "', skipped.");
                    continue;
                }

                Set<String> seasons = new HashSet<>();
                for (String season : entry.getStringList("seasons")) {
                    // Season names are stored lowercased, so a lookup must lowercase its season
                    // too.
                    seasons.add(season.toLowerCase(Locale.ROOT));
                }

                Map<String, Double> modifiers = new LinkedHashMap<>();
                ConfigurationSection modifierSection = entry.getConfigurationSection("season-modifiers");
                if (modifierSection != null) {
                    for (String season : modifierSection.getKeys(false)) {
                        modifiers.put(season.toLowerCase(Locale.ROOT),
                                Text.percentValue(modifierSection.get(season)));
                    }
                }

                // The second argument, such as page1.items.3, is the entry's path inside the shop
                // file. A missing buy, sell or elasticity becomes -1.0, a missing min-rank becomes
                // 0, and a missing career or displayname becomes null.
                section.items.add(new MarketItem(
                        section.name,
                        pageName + ".items." + slot,
                        material,
                        entry.getDouble("buy", -1.0),
                        entry.getDouble("sell", -1.0),
                        seasons,
                        modifiers,
                        entry.getDouble("elasticity", -1.0),
                        entry.getInt("min-rank", 0),
                        entry.getString("career"),
                        entry.getString("displayname")));
            }
        }
    }

    /** A YAML material name, or the fallback when it names nothing real. */
    private static Material material(String name, Material fallback) {
        // A missing name yields the fallback, which readShop passes as null to mark the entry as
        // skipped.
        if (name == null) return fallback;
        // Names are matched after trimming, so " wheat " and "minecraft:wheat" find WHEAT.
        Material found = Material.matchMaterial(name.trim());
        return found == null ? fallback : found;
    }

    /** The number a page key is sorted by, past anything non-numeric. */
    private static int trailingNumber(String key) {
        // Walks back over trailing digits: for "page12", end stops at 4 and "12" is parsed.
        int end = key.length();
        while (end > 0 && Character.isDigit(key.charAt(end - 1))) end--;
        // No trailing digit at all gives Integer.MAX_VALUE, placing the key after every numbered
        // one.
        if (end == key.length()) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(key.substring(end));
        } catch (NumberFormatException ignored) {
            // Reached when the digits overflow an int, for example eleven digits; such keys also
            // sort last.
            return Integer.MAX_VALUE;
        }
    }
}
