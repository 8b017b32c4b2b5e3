package dorsavik.lichdenmarket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The wants board. A configured number of sellable goods are wanted at any one time; selling any of
 * them earns a bonus on top of the normal price, and each want is for a limited quantity. The board
 * redraws on a fixed interval and can save and load its remaining quantities.
 */
final class DemandBoard {

    /** One wanted good: what the money bonus is and how much of it the market still needs. */
    static final class Entry {
        final Material material;
        final double bonus;
        int remaining;

        Entry(Material material, double bonus, int remaining) {
            this.material = material;
            this.bonus = bonus;
            this.remaining = remaining;
        }
    }

    private final Map<Material, Entry> entries = new LinkedHashMap<>();
    private final Random random = new Random();
    private boolean enabled = true;
    private int size = 3;
    private int hours = 24;
    private double bonus = 0.35;
    private int quantityMin = 32;
    private int quantityMax = 128;
    private List<String> sections = new ArrayList<>();
    private long nextDraw;

    void configure(ConfigurationSection config) {
        if (config == null) {
            return;
        }
        enabled = config.getBoolean("enabled", true);
        size = Math.max(0, config.getInt("size", 3));
        hours = Math.max(1, config.getInt("hours", 24));
        bonus = config.getDouble("bonus", 0.35);
        quantityMin = Math.max(1, config.getInt("quantity-min", 32));
        // Clamped to at least quantityMin so the bound passed to nextInt when drawing is always at
        // least 1.
        quantityMax = Math.max(quantityMin, config.getInt("quantity-max", 128));
        sections = config.getStringList("sections");
    }

    boolean enabled() {
        return enabled;
    }

    long nextDraw() {
        return nextDraw;
    }

    /** Whether the current board has rolled over and a fresh one should be drawn. */
    boolean due() {
        return enabled && System.currentTimeMillis() >= nextDraw;
    }

    /** A copy of the current entries. */
    List<Entry> entries() {
        return new ArrayList<>(entries.values());
    }

    boolean wanted(Material material) {
        Entry entry = entries.get(material);
        return entry != null && entry.remaining > 0;
    }

    /** The money bonus a sale of this material earns right now, or zero if it is not wanted. */
    double bonusFor(Material material) {
        Entry entry = entries.get(material);
        return entry != null && entry.remaining > 0 ? entry.bonus : 0.0;
    }

    int remaining(Material material) {
        Entry entry = entries.get(material);
        // Never negative, even for a hand-built entry.
        return entry == null ? 0 : Math.max(0, entry.remaining);
    }

    /** Reduces a wanted quantity by the amount just sold, returning the filled entry if it cleared. */
    Entry fill(Material material, int quantity) {
        Entry entry = entries.get(material);
        if (entry == null || entry.remaining <= 0 || quantity <= 0) {
            return null;
        }
        // Overselling is allowed. For example, with 10 remaining, a sale of 15 clamps it to 0 and
        // returns the entry. Only the sale that clears it gets a non-null result.
        entry.remaining -= quantity;
        if (entry.remaining <= 0) {
            entry.remaining = 0;
            return entry;
        }
        return null;
    }

    /** Draws a fresh board from the sellable catalog, weighting goods the market is short of. */
    void draw(Catalog catalog, Pricing pricing, Stock stock) {
        entries.clear();
        // Set before the enabled and size checks, so a disabled or empty board still waits a full
        // interval and due() does not report true on every call. The long literal keeps the
        // product from overflowing int; 24 hours gives 86,400,000 ms.
        nextDraw = System.currentTimeMillis() + hours * 3_600_000L;
        if (!enabled || size == 0) {
            return;
        }
        List<MarketItem> pool = new ArrayList<>();
        for (Catalog.Section section : catalog.sections()) {
            // An empty sections list means every catalog section is eligible.
            if (!sections.isEmpty() && !containsIgnoreCase(sections, section.name)) {
                continue;
            }
            for (MarketItem item : section.items) {
                // Rank-gated goods and goods out of season never appear on the board.
                if (!item.sellable() || item.minRank > 0 || !pricing.inSeason(item)) {
                    continue;
                }
                pool.add(item);
            }
        }
        if (pool.isEmpty()) {
            return;
        }
        // Goods the market is short of get more weight, up to six places each; picks never repeat.
        List<MarketItem> weighted = new ArrayList<>();
        for (MarketItem item : pool) {
            // Only a shortage adds weight. For example, stock of -200 gives round(3.125) = 3, so
            // the weight is 4. Zero or positive stock gives 1.
            int weight = 1 + (int) Math.round(Math.max(0, -stock.get(item.material)) / 64.0);
            for (int i = 0; i < Math.min(6, weight); i++) {
                weighted.add(item);
            }
        }
        // Capped at the pool size because picks never repeat; otherwise the loop could never reach
        // its target.
        int target = Math.min(size, pool.size());
        int guard = 0;
        // The guard counts duplicate picks too, so after 500 tries the board may hold fewer than
        // target entries.
        while (entries.size() < target && guard++ < 500) {
            MarketItem pick = weighted.get(random.nextInt(weighted.size()));
            if (entries.containsKey(pick.material)) {
                continue;
            }
            // The range is inclusive at both ends; with 32 and 128 this is 32 + nextInt(97).
            int quantity = quantityMin + random.nextInt(quantityMax - quantityMin + 1);
            entries.put(pick.material, new Entry(pick.material, bonus, quantity));
        }
    }

    void save(ConfigurationSection config) {
        config.set("next-draw", nextDraw);
        for (Entry entry : entries.values()) {
            config.set("wanted." + entry.material.name() + ".bonus", entry.bonus);
            config.set("wanted." + entry.material.name() + ".remaining", entry.remaining);
        }
    }

    void load(ConfigurationSection config) {
        entries.clear();
        if (config == null) {
            return;
        }
        // A missing value loads as 0, so due() is true at once and a fresh board is drawn.
        nextDraw = config.getLong("next-draw", 0L);
        ConfigurationSection wanted = config.getConfigurationSection("wanted");
        if (wanted == null) {
            return;
        }
        for (String key : wanted.getKeys(false)) {
            // Keys are written with material.name(), and are upper-cased here so hand-edited
            // lower-case keys still match.
            Material material = Material.matchMaterial(key.toUpperCase(Locale.ROOT));
            if (material == null) {
                continue;
            }
            int remaining = wanted.getInt(key + ".remaining", 0);
            // Cleared wants are not restored, so a fully filled good stays off the board after a
            // reload.
            if (remaining <= 0) {
                continue;
            }
            entries.put(material, new Entry(material, wanted.getDouble(key + ".bonus", bonus), remaining));
        }
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String entry : list) {
            if (entry.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
