package dorsavik.lichdenmarket;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * How much of a good the market has bought or sold recently. Positive means players have sold more of
 * it to the market than they bought, which lowers the drift multiplier.
 *
 * <p>The numbers are signed: buying and selling are treated symmetrically.
 */
final class Stock {

    private final Map<Material, Double> stock = new LinkedHashMap<>();

    private boolean enabled = true;
    private double window = 512.0;
    private double defaultElasticity = 1.0;
    private double minimum = 0.55;
    private double maximum = 1.6;
    private double recovery = 0.04;
    private double deadband = 1.0;

    void configure(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        enabled = section.getBoolean("enabled", true);
        // At least 1 so the division in drift never divides by zero.
        window = Math.max(1.0, section.getDouble("window", 512.0));
        defaultElasticity = section.getDouble("elasticity", 1.0);
        minimum = section.getDouble("minimum", 0.55);
        maximum = section.getDouble("maximum", 1.6);
        // Clamped to [0, 1] so decay never flips the sign or grows the stock.
        recovery = Math.max(0.0, Math.min(1.0, section.getDouble("recovery", 0.04)));
        deadband = Math.max(0.0, section.getDouble("deadband", 1.0));
    }

    boolean enabled() {
        return enabled;
    }

    double get(Material material) {
        double value = stock.getOrDefault(material, 0.0);
        // Stock inside the deadband reads as zero, so small leftovers do not move prices.
        return Math.abs(value) < deadband ? 0.0 : value;
    }

    /** Adds to the stock, clamped to four windows either way. Positive when the market buys. */
    void add(Material material, double amount) {
        double next = stock.getOrDefault(material, 0.0) + amount;
        // With a window of 512 the stock is held within ±2048.
        double bound = window * 4;
        next = Math.max(-bound, Math.min(bound, next));
        // Zero entries are removed so tracked counts only goods with stock.
        if (next == 0.0) {
            stock.remove(material);
        } else {
            stock.put(material, next);
        }
    }

    /** Sets the stock outright. */
    void set(Material material, double value) {
        // Removing first makes add start from zero; the value is still clamped to four windows.
        stock.remove(material);
        add(material, value);
    }

    /** Forgets all tracked stock. */
    void clear() {
        stock.clear();
    }

    /** Multiplier in the range [minimum, maximum] derived from the current stock. */
    double drift(MarketItem item) {
        if (!enabled) {
            return 1.0;
        }
        // A negative item elasticity means the configured default applies.
        double elasticity = item.elasticity >= 0 ? item.elasticity : defaultElasticity;
        double fill = get(item.material) / window;
        // Elasticity 1, window 512, stock 256: fill 0.5, multiplier 0.5, clamped up to 0.55. Stock
        // -512 gives 2.0, clamped down to 1.6.
        double multiplier = 1.0 - elasticity * fill;
        return Math.max(minimum, Math.min(maximum, multiplier));
    }

    /** Over time the pit fills back in: one step moves a fixed share of the remaining distance to zero. */
    void decay() {
        if (!enabled || recovery <= 0) {
            return;
        }
        stock.entrySet().removeIf(entry -> {
            // With recovery 0.04, a stock of 100 becomes 96.
            double next = entry.getValue() * (1.0 - recovery);
            if (Math.abs(next) < deadband) {
                return true;
            }
            entry.setValue(next);
            return false;
        });
    }

    void save(ConfigurationSection section) {
        for (Map.Entry<Material, Double> entry : stock.entrySet()) {
            // Stored to two decimals: 12.3456 is saved as 12.35.
            section.set(entry.getKey().name(), Math.round(entry.getValue() * 100.0) / 100.0);
        }
    }

    void load(ConfigurationSection section) {
        stock.clear();
        if (section == null) {
            return;
        }
        // Loaded values are taken as saved, without the four-window clamp; unknown material names
        // are skipped.
        for (String key : section.getKeys(false)) {
            Material material = Material.matchMaterial(key.toUpperCase(Locale.ROOT));
            if (material == null) {
                continue;
            }
            double value = section.getDouble(key, 0.0);
            if (value != 0.0) {
                stock.put(material, value);
            }
        }
    }

    int tracked() {
        return stock.size();
    }
}
