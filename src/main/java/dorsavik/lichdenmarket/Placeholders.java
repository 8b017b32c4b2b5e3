package dorsavik.lichdenmarket;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Thin wrapper over PlaceholderAPI so the text helper never imports it directly. When PAPI is
 * not installed every call is a no-op, and a missing dependency degrades into raw
 * `%lichdenmarket_*%` tokens rather than a throw.
 */
final class Placeholders {

    /**
     * The source an expansion reads from. Handed in rather than reached for, which keeps the
     * expansion class out of anything that only formats text.
     */
    interface Source {

        String value(Player player, String params);
    }

    private Placeholders() {
    }

    static String resolve(Player player, String input) {

        // Text with no '%' cannot hold a token, so PAPI is skipped.
        if (player == null || input == null || input.indexOf('%') < 0 || !available()) {
            return input;
        }
        try {
            return PapiExpansion.set(player, input);
        } catch (RuntimeException | LinkageError any) {
            return input;
        }
    }

    static boolean available() {

        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /** Registers the expansion, and degrades to nothing when PAPI is absent. */
    static boolean register(LichdenMarket plugin, Source source) {

        if (!available()) {
            return false;
        }
        try {
            // register() returns false when PAPI refuses the expansion.
            return new PapiExpansion(plugin, source).register();
        } catch (RuntimeException | LinkageError ex) {
            plugin.getLogger().warning("PlaceholderAPI expansion not registered: " + ex.getMessage());
            return false;
        }
    }
}
