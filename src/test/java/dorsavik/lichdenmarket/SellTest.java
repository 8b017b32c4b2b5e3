/*
 * Checks selling by /sell hand, by /sell all and /sellall, and through the sell chest. Each test
 * gives goods by console line and then reads the chat replies, the bag listing and the balance.
 * The local run helper uses up the demand board before the lines run.
 */
package dorsavik.lichdenmarket;

import static dorsavik.lichdenmarket.Market.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class SellTest {

    /**
     * Every board entry is filled with 9999 so that no demand bonus is left to change the sale
     * prices the tests expect.
     */
    private static String run(Market m, String... lines) {
        m.plugin().board().entries().forEach(e -> m.plugin().board().fill(e.material, 9999));
        return m.run(lines);
    }

    // Job 6: /sell hand [amount] sells the held stack or part; unsellable/named -> cannot-sell; empty -> sold-nothing.
    @Test
    void sellHand() throws Exception {
        try (Market m = new Market()) {
            // Alice's 70 wheat lands as 64 in her hand and 6 in slot 1. /sell hand 4 sells 4 for
            // 2.00$, and /sell hand 99 sells only the 60 left in her hand. A plain /sell with an
            // empty hand sells nothing, although 6 wheat remain, leaving her at 32.00. Carol's
            // named stack is refused and stays in her bag.
            has(run(m, "join alice", "join bob", "join carol", "give alice WHEAT 70", "alice: /sell hand 4",
                    "alice: /sell hand 99", "alice: /sell", "bag alice", "money alice", "give bob DIAMOND_SWORD 1",
                    "bob: /sell", "give carol WHEAT 5 named", "carol: /sell hand", "bag carol"),
                    "[alice] [Market] Sold 4 Wheat for 2.00$.", "[alice] [Market] Sold 60 Wheat for 30.00$.",
                    "[alice] [Market] You have nothing the market buys.\nalice's bag\n  1: 6 WHEAT\nalice has 32.00",
                    "[bob] [Market] That cannot be sold here.", "[carol] [Market] That cannot be sold here.",
                    "0: 5 WHEAT \"Named wheat\"");
        }
    }

    // Job 7: /sell all and /sellall sell every sellable, tradeable, in-season good, counted by kind.
    @Test
    void sellAll() throws Exception {
        try (Market m = new Market()) {
            // The first sale counts wheat and cobblestone as its 2 lots, so the two wheat stacks
            // make a single lot. The named carrot, the sword and the berries stay in the bag. Coal
            // given afterwards is the 1 lot of the next sale, and the last /sellall finds nothing.
            String out = run(m, "join alice", "give alice WHEAT 70", "give alice COBBLESTONE 20",
                    "give alice CARROT 5 named", "give alice DIAMOND_SWORD 1", "give alice SWEET_BERRIES 3",
                    "alice: /sellall", "give alice COAL 2", "alice: /sell all", "alice: /sellall", "bag alice", "money alice");
            has(out, "[alice] [Market] Sold 2 lot(s) of goods for 37.00$.", "5 CARROT \"Named carrot\"",
                    "1 DIAMOND_SWORD", "3 SWEET_BERRIES", "[alice] [Market] Sold 1 lot(s) of goods for 2.00$.",
                    "[alice] [Market] You have nothing the market buys.", "alice has 39.00");
            // Only the text from the bag listing onward has to be free of the sold goods.
            assertFalse(out.substring(out.indexOf("bag")).matches("(?s).*(COBBLESTONE|WHEAT|COAL).*"), out);
        }
    }

    // Job 8: the sell chest: shift-clicks fill free slots, footer locked, closing sells and gives back the rest.
    @Test
    void sellChest() throws Exception {
        try (Market m = new Market()) {
            // The chest's footer has a hopper at 40 and blank panes in its other slots.
            has(run(m, "join alice", "alice: /sell gui", "view alice"), "Sell chest", "40: 1 HOPPER \"Sell on close\"");
            // Shift-clicks at 45 to 47 move bag stacks into the chest. The second click at 45
            // carries the 10 new wheat: 4 top slot 0 up to 64 and 6 go to slot 1. Clicks on the
            // footer at 40 and 36 move nothing, and the bag ends empty.
            String out = m.run("close alice", "give alice WHEAT 60", "alice: /sellgui", "click alice 45 shift_left",
                    "give alice WHEAT 10", "give alice DIAMOND_SWORD 1", "give alice CARROT 5 named",
                    "click alice 45 shift_left", "click alice 46 shift_left", "click alice 47 shift_left",
                    "click alice 40 shift_left", "click alice 36 shift_left", "view alice", "bag alice");
            has(out, "0: 64 WHEAT", "1: 6 WHEAT", "2: 1 DIAMOND_SWORD", "3: 5 CARROT", "40: 1 HOPPER",
                    "(8 blank panes)\nalice's bag\n");
            // Closing the chest sells the wheat and gives the sword and the named carrot back to
            // the bag.
            has(m.run("close alice", "bag alice", "money alice"), "[alice] [Market] Sold 2 lot(s) of goods for 34.64$.",
                    "0: 1 DIAMOND_SWORD", "1: 5 CARROT \"Named carrot\"", "alice has 34.64");
        }
    }
}
