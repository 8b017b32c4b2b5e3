/*
 * Keeps keeper deals in memory, keyed by player UUID and then by lowercased stall name, and
 * mirrors them to a YAML file. set and clear change the map and save at once. deal drops an
 * expired entry when it is looked up, and saves. load rebuilds the map from the file and skips
 * expired deals. configure sets the switch, the caps and the default length; the caps are applied
 * when a deal is granted, not when one is loaded. While the switch is off, deal returns null, but
 * all and count still report stored deals.
 */
package dorsavik.lichdenmarket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeper deals: one player, one stall, a buy discount, a sell bonus and an
 * end date. Kept in their own file, which the plugin writes.
 */
final class Deals {

    /** A discount on one stall, both ways. Fractions: 0.08 is eight per cent. */
    record Deal(String section, double buy, double sell, long until, String by) {
        /**
         * An until of zero or below means the deal never ends; otherwise it is live strictly
         * before that moment.
         */
        boolean live(long now) { return until <= 0 || now < until; }
        /** Whole days left, rounded up, for the line that names the deal. */
        long daysLeft(long now) {
            // -1 marks a deal that never ends.
            if (until <= 0) return -1;
            long ms = until - now;
            // Ceiling division by a day: 1 ms left gives 1, 86,400,001 ms gives 2, and a past end
            // gives 0.
            return Math.max(0, (ms + 86_400_000L - 1) / 86_400_000L);
        }
    }

    /**
     * Inner keys are lowercased stall names; each Deal keeps the name as it was given.
     */
    private final Map<UUID, Map<String, Deal>> deals = new LinkedHashMap<>();
    private final File file;
    private final Logger log;

    private boolean enabled = true;
    private double maxBuy = 0.15;
    private double maxSell = 0.20;
    private int defaultDays = 7;

    Deals(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    void configure(ConfigurationSection section) {
        if (section == null) return;
        enabled = section.getBoolean("enabled", true);
        // The buy cap is held between 0 and 0.95, so a discount can never reach the whole price.
        // The sell cap only has a floor of zero.
        maxBuy = Math.max(0.0, Math.min(0.95, section.getDouble("maximum.buy", 0.15)));
        maxSell = Math.max(0.0, section.getDouble("maximum.sell", 0.20));
        // A negative number of days becomes 0.
        defaultDays = Math.max(0, section.getInt("days", 7));
    }

    boolean enabled() { return enabled; }
    int defaultDays() { return defaultDays; }
    double maxBuy() { return maxBuy; }
    double maxSell() { return maxSell; }

    /** The live deal this player has on this stall, or null for the listed price. */
    Deal deal(UUID player, String section) {
        // Returns null while deals are disabled, but stored deals are kept.
        if (!enabled || player == null || section == null) return null;
        Map<String, Deal> mine = deals.get(player);
        if (mine == null) return null;
        Deal deal = mine.get(section.toLowerCase(Locale.ROOT));
        if (deal == null) return null;
        // Expiry is checked lazily, so a plain lookup can rewrite the file.
        if (!deal.live(System.currentTimeMillis())) {
            mine.remove(section.toLowerCase(Locale.ROOT));
            save();
            return null;
        }
        return deal;
    }

    /** Every live deal this player holds. */
    List<Deal> all(UUID player) {
        // Does not check the switch. Expired deals are filtered out here but stay stored.
        Map<String, Deal> mine = deals.get(player);
        if (mine == null) return List.of();
        long now = System.currentTimeMillis();
        List<Deal> live = new ArrayList<>();
        for (Deal deal : mine.values()) if (deal.live(now)) live.add(deal);
        return live;
    }

    /** Grant a deal, replacing whatever was struck on this stall before. */
    Deal set(UUID player, String section, double buy, double sell, int days, String by) {
        // Clamped into range, so buy 0.25 with a cap of 0.15 becomes 0.15, and a negative value
        // becomes 0.
        double b = Math.max(0.0, Math.min(maxBuy, buy));
        double s = Math.max(0.0, Math.min(maxSell, sell));
        // Zero or fewer days means no end; 7 days adds 604,800,000 ms. The multiplication is done
        // in long.
        long until = days <= 0 ? 0 : System.currentTimeMillis() + days * 86_400_000L;
        Deal deal = new Deal(section, b, s, until, by == null ? "" : by);
        // The lowercase key makes "Farm" and "farm" the same stall, so the new deal replaces the
        // old one.
        deals.computeIfAbsent(player, k -> new LinkedHashMap<>())
                .put(section.toLowerCase(Locale.ROOT), deal);
        save();
        return deal;
    }

    /** Strike one stall off the books, or every stall when section is null. */
    boolean clear(UUID player, String section) {
        Map<String, Deal> mine = deals.get(player);
        if (mine == null) return false;
        boolean changed;
        if (section == null) {
            changed = !mine.isEmpty();
            mine.clear();
        } else {
            changed = mine.remove(section.toLowerCase(Locale.ROOT)) != null;
        }
        // Removing an emptied player entry keeps count and the saved file free of empty players.
        if (mine.isEmpty()) deals.remove(player);
        // The file is written only when something was actually removed.
        if (changed) save();
        return changed;
    }

    int count() {
        // Counts stored entries, including expired ones that no lookup has removed yet.
        int total = 0;
        for (Map<String, Deal> mine : deals.values()) total += mine.size();
        return total;
    }

    void load() {
        // Replaces the in-memory deals; a missing file leaves none.
        deals.clear();
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        long now = System.currentTimeMillis();
        for (String key : yaml.getKeys(false)) {
            UUID player;
            // Top-level keys that are not UUIDs are skipped without a warning.
            try { player = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }
            ConfigurationSection mine = yaml.getConfigurationSection(key);
            if (mine == null) continue;
            for (String sectionKey : mine.getKeys(false)) {
                Deal deal = new Deal(
                        mine.getString(sectionKey + ".section", sectionKey),
                        mine.getDouble(sectionKey + ".buy", 0.0),
                        mine.getDouble(sectionKey + ".sell", 0.0),
                        mine.getLong(sectionKey + ".until", 0L),
                        mine.getString(sectionKey + ".by", ""));
                // Expired deals are not loaded, so the next save drops them from the file. Loaded
                // values are not clamped to the current caps.
                if (deal.live(now)) {
                    deals.computeIfAbsent(player, k -> new LinkedHashMap<>())
                            .put(sectionKey.toLowerCase(Locale.ROOT), deal);
                }
            }
        }
    }

    void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Keeper deals: per player, per stall, a buy discount and a sell bonus as fractions and",
                "the time they run out (0 = never). Granted with 'lichdenmarket deal set', written by the",
                "plugin. Safe to delete: every deal is then gone."));
        for (Map.Entry<UUID, Map<String, Deal>> player : deals.entrySet()) {
            for (Map.Entry<String, Deal> deal : player.getValue().entrySet()) {
                // The path uses the lowercased stall key, and the stall's own name is kept in the
                // section field.
                String path = player.getKey() + "." + deal.getKey();
                Deal value = deal.getValue();
                yaml.set(path + ".section", value.section());
                yaml.set(path + ".buy", value.buy());
                yaml.set(path + ".sell", value.sell());
                yaml.set(path + ".until", value.until());
                yaml.set(path + ".by", value.by());
            }
        }
        try {
            File parent = file.getParentFile();
            // If the folder cannot be made, the save stops with a warning.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("could not make the folder " + parent);
            yaml.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the deals in memory stay as they are.
            log.warning("Could not save the keeper deals: " + e.getMessage());
        }
    }
}
