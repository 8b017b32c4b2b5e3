package dorsavik.lichdenmarket;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The price model. Every price the menus show and every trade settles passes through
 * {@link #buyPrice} and {@link #sellPrice}.
 *
 * The factors, in the order they are applied:
 *
 * 1. base
 * 2. x season modifier
 * 3. x stock drift
 * 4. x career bonus -- sell-side only
 * 5. (1 + demand) -- sell-side only
 * 6. the player's deal on the section, off a purchase or onto a sale
 */
final class Pricing {

    private final Stock stock;
    private final SeasonHook seasons;
    /** season -> section -> modifier. */
    private final Map<String, Map<String, Double>> seasonModifiers = new LinkedHashMap<>();
    private boolean seasonsEnabled = true;
    private double minimum = 0.01;
    private int decimals = 2;
    private boolean careerBonusEnabled = true;
    private double careerPerLevel = 0.004;
    private double careerMaximum = 0.20;

    /** Wired in after construction; the hooks are optional and may never attach. */
    private CareerHook careers;
    private DemandBoard board;
    private Deals deals;

    Pricing(Stock stock, SeasonHook seasons) {
        this.stock = stock;
        this.seasons = seasons;
    }

    void bind(CareerHook careers, DemandBoard board, Deals deals) {

        this.careers = careers;

        this.board = board;

        this.deals = deals;
    }

    void configure(ConfigurationSection general, ConfigurationSection season,
            ConfigurationSection career) {

        // A missing general section keeps the current minimum and decimals.
        if (general != null) {

            this.minimum = general.getDouble("minimum", 0.01);

            this.decimals = general.getInt("decimals", 2);
        }
        this.seasonModifiers.clear();
        // With no season section, seasons are on and the table is empty.
        this.seasonsEnabled = season == null || season.getBoolean("enabled", true);
        ConfigurationSection modifiers = season == null ? null : season.getConfigurationSection("modifiers");

        if (modifiers != null) {

            // seasonFactor looks up the outer key by the current season and the inner key by the
            // item's section. Both are stored lowercased.
            for (String seasonName : modifiers.getKeys(false)) {

                ConfigurationSection stalls = modifiers.getConfigurationSection(seasonName);

                if (stalls == null) {

                    continue;
                }
                Map<String, Double> bySection = new LinkedHashMap<>();

                for (String sectionName : stalls.getKeys(false)) {

                    Object raw = stalls.get(sectionName);
                    // A nested entry collapses to its "all" value.
                    if (raw instanceof ConfigurationSection nested) {
                        raw = nested.get("all");
                    } else if (raw instanceof Map<?, ?> nestedMap) {
                        raw = nestedMap.get("all");
                    }
                    bySection.put(sectionName.toLowerCase(Locale.ROOT), Text.percentValue(raw));
                }
                this.seasonModifiers.put(seasonName.toLowerCase(Locale.ROOT), bySection);
            }
        }
        if (career != null) {

            ConfigurationSection bonus = career.getConfigurationSection("sell-bonus");

            // Both the career switch and the sell-bonus switch must be on. Without a sell-bonus
            // section only the first counts, and per-level and maximum keep their current values.
            this.careerBonusEnabled = career.getBoolean("enabled", true)

                    && (bonus == null || bonus.getBoolean("enabled", true));

            if (bonus != null) {

                this.careerPerLevel = bonus.getDouble("per-level", 0.004);

                this.careerMaximum = bonus.getDouble("maximum", 0.20);
            }
        }
    }

    int decimals() {

        return decimals;
    }

    // --- factors --------------------------------------------------------

    /**
     * Multiplier for the current season, read off the item first and the configured table
     * second.
     */
    double seasonFactor(MarketItem item) {
        if (!seasonsEnabled) {
            return 1.0;
        }
        String now = this.seasons.season();

        // With no current season name, the factor is neutral.
        if (now.isEmpty()) {
            return 1.0;
        }
        // The item's own modifier wins over the table, even when the table has one.
        Double own = item.seasonModifiers.get(now);
        if (own != null) {
            // Modifiers are fractions added to one: 0.25 gives 1.25, and -0.1 gives 0.9.
            return 1.0 + own;
        }
        Map<String, Double> catalogue = this.seasonModifiers.get(now);

        if (catalogue == null) {
            return 1.0;
        }
        Double percent = catalogue.get(item.section.toLowerCase(Locale.ROOT));

        return percent == null ? 1.0 : 1.0 + percent;
    }

    /** Whether an item may be stocked or bought right now: it is while seasons are off, or it has none. */
    boolean inSeason(MarketItem item) {
        // Items without seasons, and every item while seasons are off, are always in season. So is
        // everything when there is no current season name.
        if (item.seasons.isEmpty() || !this.seasonsEnabled) {
            return true;
        }
        String now = this.seasons.season();
        return now.isEmpty() || item.seasons.contains(now);
    }

    /** The season an item comes back in, for the line that explains why it is gone. */
    String nextSeason(MarketItem item) {
        if (item.seasons.isEmpty()) {
            return "";
        }
        // Returns the first of spring, summer, fall, winter that the item has, in that fixed
        // order, not counting from the current season. Other names fall back to the set's first.
        for (String preferred : new String[]{"spring", "summer", "fall", "winter"}) {
            if (item.seasons.contains(preferred)) {
                return Text.capitalise(preferred);
            }
        }
        return Text.capitalise(item.seasons.iterator().next());
    }

    /** This item's stock drift, as a multiplier. */
    double driftFactor(MarketItem item) {

        return stock.drift(item);
    }

    /**
     * The career bonus an item earns on a sale: only when the item is the player's own career's
     * trade, and in proportion to rank, up to the configured maximum. Zero otherwise.
     */
    double careerBonus(Player player, Catalog.Section section, MarketItem item) {

        if (!careerBonusEnabled || careers == null || player == null || section == null) {

            return 0.0;
        }
        String career = careers.careerOf(player);

        if (career == null) {

            return 0.0;
        }
        // An item pins its own career; otherwise the stall's paid careers decide.
        boolean theirs = item != null && item.career != null
                ? item.career.equalsIgnoreCase(career)
                : section.paysCareer(career);

        if (!theirs) {

            return 0.0;
        }
        // E.g. at 0.004 per level, level 30 gives 0.12; level 60 would give 0.24 but is capped at
        // 0.20.
        return Math.min(careerMaximum, careers.levelOf(player) * careerPerLevel);
    }

    /** The demand board's uplift on this item, or zero without a board. */
    double demandBonus(MarketItem item) {

        return board == null ? 0.0 : board.bonusFor(item.material);
    }

    /** The deal on this section for this player, if they have one. */
    Deals.Deal deal(Player player, Catalog.Section section) {

        if (deals == null || player == null || section == null) {

            return null;
        }
        return deals.deal(player.getUniqueId(), section.name);
    }

    /** The fraction knocked off a purchase in a deal, or zero. */
    double dealBuy(Player player, Catalog.Section section) {

        Deals.Deal deal = deal(player, section);

        return deal == null ? 0.0 : deal.buy();
    }

    /** The fraction added to a sale in a deal, or zero. */
    double dealSell(Player player, Catalog.Section section) {

        Deals.Deal deal = deal(player, section);

        return deal == null ? 0.0 : deal.sell();
    }

    /**
     * Whether an item should be listed at all. A career-gated item is invisible to players
     * outside its career or below its rank.
     */
    boolean visible(Player player, Catalog.Section section, MarketItem item) {
        // Only gated items need a career check; a minRank of 0 or below is shown to all.
        if (item.minRank <= 0) {
            return true;
        }
        // A gated item is hidden when careers are not hooked in or there is no player.
        if (careers == null || player == null) {
            return false;
        }
        String career = careers.careerOf(player);
        if (career == null) {
            return false;
        }
        boolean theirs = item.career != null
                ? item.career.equalsIgnoreCase(career)
                : section.paysCareer(career);
        return theirs && careers.levelOf(player) >= item.minRank;
    }

    // --- prices ---------------------------------------------------------

    /** What a unit costs without a player: no deal applies. */
    double buyPrice(MarketItem item) {

        return buyPrice(item, null, null);
    }

    double buyPrice(MarketItem item, Player player, Catalog.Section section) {

        if (!item.buyable()) {

            // -1 marks an item that cannot be bought.
            return -1;
        }
        // E.g. base 10, season 1.1, drift 1.0 and a 0.1 deal give 10 x 1.1 x 1.0 x 0.9 = 9.90.
        double value = item.buy * seasonFactor(item) * driftFactor(item)

                // A deal knocks its share off the purchase.
                * (1.0 - dealBuy(player, section));
        // Buying never costs less than selling fetches.
        double sellFloor = item.sellable() ? this.sellPrice(item, player, section) : 0.0;
        // The sell price carries this player's career, demand and deal uplift, so those can lift
        // the buy price up to it.
        return Math.max(round(value), sellFloor);
    }

    /** What the bank pays for a unit, with this player's career and any demand behind them. */
    double sellPrice(MarketItem item, Player player, Catalog.Section section) {

        if (!item.sellable()) {

            return -1;
        }
        // Rounded once on the whole product. E.g. 5 x 1 x 1 x 1.12 x 1.1 x 1 = 6.16.
        return round(item.sell * seasonFactor(item) * driftFactor(item)

                * (1.0 + careerBonus(player, section, item))

                * (1.0 + demandBonus(item))

                * (1.0 + dealSell(player, section)));
    }

    /**
     * Whether a price has moved far enough to be worth showing. Half a cent is below anything
     * worth knowing.
     */
    boolean moved(double previous, double current) {

        // Previous is rounded before comparing, but current is used as given. 1.004 against 1.00
        // is unmoved, and 1.00 against 1.01 is moved. A previous of zero or less never counts.
        return previous > 0 && current >= 0

                && Math.abs(round(previous) - current) >= 0.005;
    }

    /** Rounds to displayable currency and never below the configured minimum. */
    private double round(double value) {

        // BigDecimal.valueOf works from the double's shortest decimal form, so 2.675 rounds
        // HALF_UP to 2.68 rather than 2.67.
        double rounded = BigDecimal.valueOf(value)

                .setScale(decimals, RoundingMode.HALF_UP).doubleValue();

        // Every price is at least the minimum: 0.003 rounds to 0.00 and is raised to 0.01 by
        // default.
        return Math.max(minimum, rounded);
    }

    // --- the index ------------------------------------------------------

    /** Average multiplier across a section right now. */
    double sectionIndex(Catalog.Section section) {

        if (section == null || section.items.isEmpty()) {

            return 1.0;
        }
        double sum = 0;
        int count = 0;

        for (MarketItem item : section.items) {
            if (!inSeason(item)) {

                // Out-of-season goods are left out of the average.
                continue;
            }
            // Only season and drift count, since career, demand and deals are per player. E.g. two
            // items at 1.2 and 0.9 give 1.05.
            sum += seasonFactor(item) * driftFactor(item);
            count++;
        }
        // A section with every item out of season reads 1.0.
        return count == 0 ? 1.0 : sum / count;
    }
}
