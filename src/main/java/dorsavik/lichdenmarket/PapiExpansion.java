package dorsavik.lichdenmarket;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Our own PlaceholderAPI expansion, answering `%lichdenmarket_*%` tokens from a
 * {@link Placeholders.Source}.
 *
 * Registers under the identifier "lichdenmarket", so the tokens read `%lichdenmarket_...%`, and
 * stays registered across /papi reload (persist).
 */
final class PapiExpansion extends PlaceholderExpansion {

    private final LichdenMarket plugin;
    private final Placeholders.Source source;

    /** Expand placeholders in a text against a player. */
    static String set(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    PapiExpansion(LichdenMarket plugin, Placeholders.Source source) {
        this.plugin = plugin;
        this.source = source;
    }

    @Override
    public @NotNull String getIdentifier() {
        // Tokens read %lichdenmarket_*%.
        return "lichdenmarket";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Dorsavik";
    }

    @Override
    public @NotNull String getVersion() {
        // Reports the plugin's own version.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // Keep `%lichdenmarket_*%` resolving across /papi reload.
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Lowercased with Locale.ROOT so tokens match in any case and under any default locale.
        String value = source.value(player, params.toLowerCase(Locale.ROOT));
        // A null answer becomes empty, so an unknown token renders as nothing.
        return value == null ? "" : value;
    }

}
