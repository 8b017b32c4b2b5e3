/*
 * Checks the market's rules directly on its objects: pricing factors and rounding, stock drift and
 * decay, timed deals, the demand board's draw and fill, catalog loading and percent text. Pricing,
 * stock and board use a started Market, so their objects come configured from its default files.
 * Deals and catalogue build their own objects on temporary folders and start no server.
 */
package dorsavik.lichdenmarket;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {

    private static final Logger LOG = Logger.getLogger("RulesTest");

    /**
     * Builds a catalog item with only its section, material and buy and sell prices set. A price
     * of -1 marks that side as not traded, as the STONE checks below rely on.
     */
    private static MarketItem item(String section, Material m, double buy, double sell) {
        return new MarketItem(section, "p", m, buy, sell, Set.of(), Map.of(), -1, 0, null, null);
    }

    private static YamlConfiguration yaml(String text) {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    /**
     * Parent folders are created first so that nested names such as sections/a.yml can be written
     * into a fresh temporary folder.
     */
    private static void write(Path dir, String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    @Test // Pricing: season x drift x career x (1+demand) x deal, rounded once HALF_UP, minimum, buy >= sell, -1 when not traded
    void priceFactorsAndRounding() throws Exception {
        try (Market market = new Market()) {
            LichdenMarket p = market.plugin();
            market.run("join alice", "job alice Farmer 30", "season winter", "tick 20",
                    "/lichdenmarket deal set alice farm 10 10");
            // The apple is on the board at a 35% bonus, with a stock of 51.2, while alice is a
            // level 30 Farmer in winter holding a farm deal.
            p.board().load(yaml("wanted: {APPLE: {bonus: 0.35, remaining: 10}}"));
            p.stock().set(APPLE, 51.2);
            Pricing pr = p.pricing();
            Catalog.Section farm = p.catalog().section("farm");
            MarketItem apple = p.catalog().item(APPLE);
            Player alice = market.player("alice");
            assertEquals(2.15, pr.sellPrice(apple, alice, farm));
            assertEquals(4.66, pr.buyPrice(apple, alice, farm));
            // The same apple priced with no player and no section comes to 1.75 instead of 2.15.
            assertEquals(1.75, pr.sellPrice(apple, null, null));
            assertEquals(1.28, pr.buyPrice(item("farm", WHEAT, 1, 0.9), alice, farm));
            // -1 is the answer for a side that is not traded, here buying pumpkin and selling
            // stone.
            assertEquals(-1, pr.buyPrice(p.catalog().item(PUMPKIN)));
            assertEquals(-1, pr.sellPrice(item("mine", STONE, 1, -1), alice, farm));
            // 0.003 rounds to 0.00 and is lifted to the minimum of 0.01. 1.005 rounds HALF_UP to
            // 1.01 at two decimals.
            assertEquals(0.01, pr.buyPrice(item("mine", STONE, 0.003, -1)));
            assertEquals(1.01, pr.buyPrice(item("mine", STONE, 1.005, -1)));
            // With three decimals, 1.005 is kept as it is, and the new minimum of 0.5 lifts 0.003.
            pr.configure(yaml("decimals: 3\nminimum: 0.5"), null, null);
            assertEquals(1.005, pr.buyPrice(item("mine", STONE, 1.005, -1)));
            assertEquals(0.5, pr.buyPrice(item("mine", STONE, 0.003, -1)));
        }
    }

    @Test // Stock: drift clamped to [0.55, 1.6], elasticity, deadband, decay, add clamped to four windows
    void stockDrift() throws Exception {
        try (Market market = new Market()) {
            Stock s = market.plugin().stock();
            MarketItem wheat = market.plugin().catalog().item(WHEAT);
            // Stock of 256 and -512 hit the floor of 0.55 and the ceiling of 1.6, while 128 gives
            // 0.75. Positive stock lowers the factor and negative stock raises it.
            s.set(WHEAT, 256);
            assertEquals(0.55, s.drift(wheat));
            s.set(WHEAT, -512);
            assertEquals(1.6, s.drift(wheat));
            s.set(WHEAT, 128);
            assertEquals(0.75, s.drift(wheat));
            // IRON_INGOT at the same 256 gives 0.6 rather than 0.55, so goods differ in how
            // strongly stock moves their price.
            s.set(IRON_INGOT, 256);
            assertEquals(0.6, s.drift(market.plugin().catalog().item(IRON_INGOT)), 1e-9);
            // -0.9 falls inside the deadband: it is stored as 0.0 and leaves drift at 1.0.
            s.set(WHEAT, -0.9);
            assertEquals(0.0, s.get(WHEAT));
            assertEquals(1.0, s.drift(wheat));
            s.set(WHEAT, 100);
            s.set(COAL, 1.02);
            // Decay takes 4% off each stock, so 100 becomes 96.0. Three goods were set and
            // tracked() expects 2, which shows that COAL, at about 0.98 after decay, was dropped.
            s.decay();
            assertEquals(96.0, s.get(WHEAT), 1e-9);
            assertEquals(2, s.tracked());
            // add clamps the running total to ±2048, so 5000 and then -9999 end at the two bounds.
            s.add(WHEAT, 5000);
            assertEquals(2048.0, s.get(WHEAT));
            s.add(WHEAT, -9999);
            assertEquals(-2048.0, s.get(WHEAT));
        }
    }

    @Test // Deals: clamps, open-ended, days left rounded up, expiry on read, clear one or all
    void deals() throws Exception {
        File file = Files.createTempDirectory("deals").resolve("deals.yml").toFile();
        Deals d = new Deals(file, LOG);
        // The caps are 0.15 on the buy side and 0.20 on the sell side, with 7 days as the
        // configured length.
        d.configure(yaml("maximum: {buy: 0.15, sell: 0.20}\ndays: 7"));
        UUID u = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // 0.30 and 0.50 are cut down to the caps, and a one-day deal has 1 day left.
        Deals.Deal deal = d.set(u, "farm", 0.30, 0.50, 1, "x");
        assertEquals(List.of(0.15, 0.20, 1L), List.of(deal.buy(), deal.sell(), deal.daysLeft(now)));
        // Negative values clamp to 0, and 0 days makes the deal open-ended, reported as -1 days
        // left. The deal is later found as mine, so section names match without regard to case.
        deal = d.set(u, "Mine", -0.1, -0.2, 0, "x");
        assertEquals(List.of(0.0, 0.0, -1L), List.of(deal.buy(), deal.sell(), deal.daysLeft(now)));
        // 129,600,000 ms is a day and a half, which rounds up to 2 days. An end time already past
        // gives 0.
        assertEquals(2, new Deals.Deal("farm", 0, 0, now + 129_600_000L, "").daysLeft(now));
        assertEquals(0, new Deals.Deal("farm", 0, 0, now - 5, "").daysLeft(now));
        // Clearing farm leaves the mine deal, so count is 1. Clearing with null removes every
        // deal, and a second such clear returns false because nothing is left.
        assertTrue(d.clear(u, "farm"));
        assertNull(d.deal(u, "farm"));
        assertNotNull(d.deal(u, "mine"));
        assertEquals(1, d.count());
        assertTrue(d.clear(u, null));
        assertFalse(d.clear(u, null));
        // A deal written to the file with an end 500 ms ahead loads and counts. After 600 ms,
        // reading it drops the deal and rewrites the file without it.
        Files.writeString(file.toPath(), u + ":\n  lumber: {buy: 0.1, sell: 0.1, until: " + (now + 500) + "}\n");
        d.load();
        assertEquals(1, d.count());
        Thread.sleep(600);
        assertNull(d.deal(u, "lumber"));
        assertEquals(0, d.count());
        assertFalse(Files.readString(file.toPath()).contains("lumber"));
    }

    @Test // Board: draw only sellable, unranked, in-season, no repeats, at most size, quantities in range; fill, bonus, load
    void demandBoard() throws Exception {
        try (Market market = new Market()) {
            LichdenMarket p = market.plugin();
            // This extra mine item has a sell price of -1, so the draw has a good it must skip
            // because the market does not buy it.
            p.catalog().section("mine").items.add(item("mine", STONE, 1, -1));
            DemandBoard b = new DemandBoard();
            // Size 20 is larger than the number of eligible goods, so the draw takes each of them
            // once: 14 goods, each wanting 5 to 7.
            b.configure(yaml("size: 20\nquantity-min: 5\nquantity-max: 7"));
            b.draw(p.catalog(), p.pricing(), p.stock());
            Set<Material> seen = new HashSet<>();
            for (DemandBoard.Entry e : b.entries()) {
                assertTrue(seen.add(e.material));
                assertTrue(e.remaining >= 5 && e.remaining <= 7, "" + e.remaining);
            }
            assertEquals(14, seen.size(), seen.toString());
            assertFalse(seen.contains(SWEET_BERRIES) || seen.contains(DIAMOND) || seen.contains(STONE), seen.toString());
            b.configure(yaml("size: 3"));
            b.draw(p.catalog(), p.pricing(), p.stock());
            assertEquals(3, b.entries().size());
            // Loading replaces the drawn entries. COAL, with nothing left to fill, is dropped,
            // which leaves only WHEAT.
            b.load(yaml("wanted: {COAL: {bonus: 0.5, remaining: 0}, WHEAT: {bonus: 0.35, remaining: 10}}"));
            assertEquals(1, b.entries().size());
            // fill returns null while the entry still wants more, and returns the entry once it
            // completes. 15 against the 10 remaining stops at 0, not below, and the bonus then
            // reads 0.0.
            assertNull(b.fill(WHEAT, 4));
            assertEquals(0.35, b.bonusFor(WHEAT));
            assertSame(WHEAT, b.fill(WHEAT, 15).material);
            assertEquals(0, b.entries().get(0).remaining);
            assertEquals(0.0, b.bonusFor(WHEAT));
            assertNull(b.fill(WHEAT, 1));
        }
    }

    @Test // Catalog: slot order, first stall by slot wins, numeric key order, unknown and disabled skipped, buy missing, plainName
    void catalogue() throws Exception {
        Path dir = Files.createTempDirectory("catalog");
        // Sections are ordered by slot: b at 10, a at 20, c at 40. d is disabled, so its shop is
        // not loaded and STONE is unknown.
        write(dir, "sections/a.yml", "slot: 20\n");
        write(dir, "sections/b.yml", "slot: 10\n");
        write(dir, "sections/c.yml", "slot: 40\n");
        write(dir, "sections/d.yml", "enable: false\nslot: 1\n");
        // Page keys are ordered by number, so page2 comes before page19, and item keys likewise
        // run 2, 5, 10. NOPE is not a material and is skipped, which gives SWEET_BERRIES, APPLE,
        // COAL, WHEAT.
        write(dir, "shops/a.yml", "pages:\n  page19:\n    items:\n      1: {material: COAL, buy: 1, sell: 1}\n"
                + "      2: {material: WHEAT, buy: 1, sell: 1}\n  page2:\n    items:\n"
                + "      10: {material: APPLE, displayname: '&c&lRed Apple', buy: 1, sell: 1}\n"
                + "      5: {material: NOPE, buy: 1, sell: 1}\n      2: {material: SWEET_BERRIES, sell: 1}\n");
        // WHEAT is in both a and b. item() returns b's entry, the stall with the lower slot, while
        // a still lists its own.
        write(dir, "shops/b.yml", "pages:\n  page1:\n    items:\n      1: {material: WHEAT, buy: 2, sell: 1}\n");
        write(dir, "shops/d.yml", "pages:\n  page1:\n    items:\n      1: {material: STONE, buy: 2, sell: 1}\n");
        Catalog c = new Catalog();
        c.load(dir.toFile(), LOG);
        assertEquals(List.of("b", "a", "c"), c.sections().stream().map(s -> s.name).toList());
        assertEquals(List.of(SWEET_BERRIES, APPLE, COAL, WHEAT), c.section("a").items.stream().map(i -> i.material).toList());
        assertEquals("b", c.item(WHEAT).section);
        assertNull(c.item(STONE));
        // The berries have no buy price, so they can only be sold. plainName builds a name from
        // the material when no name is set, and strips the & colour codes from one that is.
        MarketItem berries = c.item(SWEET_BERRIES);
        assertFalse(berries.buyable());
        assertTrue(berries.sellable());
        assertEquals("Sweet Berries", berries.plainName());
        assertEquals("Red Apple", c.item(APPLE).plainName());
    }

    @Test // Text: percent parsing and formatting, number HALF_UP
    void percents() {
        // A bare number is read as percent points. A string may carry a sign and a %, and an
        // unreadable string gives 0.0.
        assertEquals(List.of(-0.2, -0.2, 0.2, 0.0),
                List.of(Text.percentValue(-20), Text.percentValue("-20%"), Text.percentValue("+20%"), Text.percentValue("abc")));
        // Gains get a + sign, whole percents drop their decimals, and zero has no sign.
        assertEquals(List.of("+12%", "+12.5%", "-10%", "0%"),
                List.of(Text.percent(0.12), Text.percent(0.125), Text.percent(-0.1), Text.percent(0)));
        // 2.675 and 1.005 are each stored as a double just below the half, so the expected 2.68
        // and 1.01 show that the decimal value is what gets rounded HALF_UP.
        assertEquals(List.of("2.68", "1.01"), List.of(new Text().number(2.675), new Text().number(1.005)));
    }
}
