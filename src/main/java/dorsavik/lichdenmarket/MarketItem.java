package dorsavik.lichdenmarket;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * One good on one stall, as its shop file lists it.
 */
final class MarketItem {

    /** The stall's file name. */
    final String section;
    /** Where the shop file holds it: pages.N.items.K. */
    final String path;
    final Material material;
    /** Base prices; a negative one marks a good that can't be bought or sold. */
    final double buy;
    final double sell;
    /** Lower-cased season names; empty means every season. */
    final Set<String> seasons;
    /** Lower-cased season -> fraction added to one. */
    final Map<String, Double> seasonModifiers;
    /** Negative means the configured default. */
    final double elasticity;
    /** Zero or below is shown to everyone. */
    final int minRank;
    /** The career this good is pinned to, or null for the stall's careers. */
    final String career;
    private final String displayName;

    MarketItem(String section, String path, Material material, double buy, double sell,
               Set<String> seasons, Map<String, Double> seasonModifiers, double elasticity,
               int minRank, String career, String displayName) {
        this.section = section;
        this.path = path;
        this.material = material;
        this.buy = buy;
        this.sell = sell;
        this.seasons = seasons;
        this.seasonModifiers = seasonModifiers;
        this.elasticity = elasticity;
        this.minRank = minRank;
        this.career = career;
        this.displayName = displayName;
    }

    boolean buyable() {
        return buy >= 0;
    }

    boolean sellable() {
        return sell >= 0;
    }

    /** The display name without colour codes, else the material's readable name. */
    String plainName() {
        return displayName == null || displayName.isBlank()
                ? Text.niceName(material.name()) : Text.strip(displayName);
    }
}
