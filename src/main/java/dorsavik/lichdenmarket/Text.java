package dorsavik.lichdenmarket;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Message access and legacy colour rendering. Messages use {@code &} colour codes, which are translated
 * for chat output and parsed into components for item names and lore.
 */
final class Text {

    private YamlConfiguration messages = new YamlConfiguration();
    private String prefix = "";
    private int decimals = 2;

    void load(File messageFile, int decimalPlaces) {
        messages = YamlConfiguration.loadConfiguration(messageFile);
        // The prefix is colour-translated once here, not on each send.
        prefix = colour(messages.getString("prefix", ""));
        // Decimals are held to 0..4.
        decimals = Math.max(0, Math.min(4, decimalPlaces));
    }

    /** Translates legacy {@code &} colour codes into section-symbol codes. */
    static String colour(String input) {
        return input == null ? "" : ChatColor.translateAlternateColorCodes('&', input);
    }

    /** Plain text without colour - used for item display names in menus. */
    static String strip(String input) {
        return input == null ? "" : ChatColor.stripColor(colour(input));
    }

    /**
     * Parses a legacy-coloured string into a component, with italics disabled so item names and lore do
     * not inherit the italic style Minecraft applies by default.
     */
    static Component component(String legacyText) {
        // The input is read as legacy & codes and turned into section codes before parsing.
        String legacy = colour(legacyText == null ? "" : legacyText);
        if (legacy.isEmpty()) {
            return Component.empty();
        }
        return LegacyComponentSerializer.legacySection()
                .deserialize(legacy)
                .decoration(TextDecoration.ITALIC, false);
    }

    static List<Component> components(List<String> lines) {
        List<Component> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(component(line));
        }
        return result;
    }

    /** Message with {@code {key}} placeholders substituted and colour codes translated; the key if missing. */
    String raw(String key, Object... replacements) {
        String template = messages.getString(key);
        if (template == null) {
            // The key itself is returned so a missing message shows up in game instead of
            // vanishing.
            return key;
        }
        return colour(fill(template, replacements));
    }

    List<String> rawList(String key, Object... replacements) {
        List<String> out = new ArrayList<>();
        for (String line : messages.getStringList(key)) {
            out.add(colour(fill(line, replacements)));
        }
        return out;
    }

    /** Message with {@code {key}} placeholders substituted and placeholders resolved for the given player. */
    String raw(Player player, String key, Object... replacements) {
        String template = messages.getString(key);
        if (template == null) {
            return key;
        }
        // Replacements are filled in before Placeholders.resolve, so substituted values are
        // resolved too.
        return colour(Placeholders.resolve(player, fill(template, replacements)));
    }

    List<String> rawList(Player player, String key, Object... replacements) {
        List<String> out = new ArrayList<>();
        for (String line : messages.getStringList(key)) {
            out.add(colour(Placeholders.resolve(player, fill(line, replacements))));
        }
        return out;
    }

    boolean has(String key) {
        return messages.contains(key);
    }

    /** Sends a chat message built from a message key. */
    void send(CommandSender to, String key, Object... replacements) {
        String template = messages.getString(key);
        // An empty message sends nothing, so a message can be silenced in the file.
        if (template == null || template.isEmpty()) {
            return;
        }
        to.sendMessage(prefix + colour(fill(template, replacements)));
    }

    void sendRaw(CommandSender to, String text) {
        to.sendMessage(prefix + colour(text));
    }

    String prefix() {
        return prefix;
    }

    /** Formats an amount with the configured decimals and a dollar sign. */
    String money(double amount) {
        return number(amount) + "$";
    }

    String number(double amount) {
        // BigDecimal.valueOf works from the decimal text of the double, so 2.675 with 2 decimals
        // rounds to 2.68.
        return BigDecimal.valueOf(amount).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** Formats a fraction as a signed percentage, for example {@code 0.12} becomes {@code +12%}. */
    static String percent(double delta) {
        double value = delta * 100.0;
        long whole = Math.round(value);
        // Within 0.05 of a whole number prints without a decimal: 0.12 gives "+12%", 0.125 gives
        // "+12.5%". Negatives carry their own minus and zero gets no sign.
        boolean isWhole = Math.abs(value - whole) < 0.05;
        String number = isWhole ? String.valueOf(whole) : BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
        return (value > 0 ? "+" : "") + number + "%";
    }

    /** {@code SWEET_BERRIES} becomes {@code Sweet Berries}. */
    static String niceName(String id) {
        StringBuilder out = new StringBuilder();
        // Doubled or edge underscores give empty parts, which are skipped.
        for (String part : id.toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private static String fill(String template, Object... replacements) {
        String result = template;
        // Replacements are key-value pairs; an unpaired last argument is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // Pairs apply in order, so a value containing a later placeholder gets replaced as
            // well.
            result = result.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return result;
    }

    /**
     * Reads a percentage value, tolerating {@code -20}, {@code "-20%"} and {@code "+20%"}. Returns the
     * value as a fraction, for example {@code -0.20}; unreadable input gives {@code 0}.
     */
    static double percentValue(Object value) {
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number n) {
            // A number is already a percentage: 20 gives 0.20.
            return n.doubleValue() / 100.0;
        }
        // Every "%" and "+" is removed, wherever it stands.
        String s = String.valueOf(value).trim().replace("%", "").replace("+", "");
        if (s.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(s) / 100.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** First letter up, the rest lower-case. */
    static String capitalise(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // "WINTER" becomes "Winter".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase(Locale.ROOT);
    }
}
