/*
 * Drives a fresh market through console lines and checks the inventory views it prints: the main
 * menu's slots, paging through a stall, and the demand board, with slot 49 as the way back. Each
 * test opens its own Market in a new temporary folder and closes it at the end. Because run clears
 * the output first, each has check sees only what that call printed.
 */
package dorsavik.lichdenmarket;

import static dorsavik.lichdenmarket.Market.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 9: the main menu, the stall pages and the demand board menu. */
class MenuTest {

    // Job 2: stalls, board, leave, profile and info in the main menu.
    @Test
    void mainMenu() throws Exception {
        try (Market m = new Market()) {
            // The expected parts give slot, count, material and display name in the form view
            // prints them, so each main menu button is pinned to its slot.
            has(m.run("join alice", "alice: /market", "view alice"), "20: 1 WHEAT \"Farm Stall\"",
                    "22: 1 IRON_PICKAXE \"Mine Stall\"", "24: 1 OAK_LOG \"Lumber Stall\"",
                    "40: 1 WRITABLE_BOOK \"Demand board\"", "45: 1 PLAYER_HEAD \"alice\"",
                    "49: 1 OAK_DOOR \"Leave the market\"", "53: 1 PLAYER_HEAD \"Market news\"");
            // Slot 49 (leave) and slot 45 (profile) are each tried on a freshly opened menu. After
            // each click, view must no longer show the menu's title, and alice must have run a
            // command the test server answers with Unknown command.
            for (String slot : new String[] {"49", "45"}) {
                String out = m.run("alice: /market", "click alice " + slot, "view alice");
                has(out, "[alice] Unknown command");
                assertFalse(out.contains("Lichden Market"), out);
            }
        }
    }

    // Job 3: a stall from the main menu with this player's prices, paging, clamping, unknown stall.
    @Test
    void stallPages() throws Exception {
        try (Market m = new Market()) {
            // Emptying the board keeps any demand bonus out of the prices checked below.
            m.plugin().board().load(null);
            // As a level 30 Miner, alice sees coal's sell price raised from its base 1.00$ to
            // 1.12$.
            has(m.run("join alice", "job alice Miner 30", "alice: /market", "click alice 22", "view alice"),
                    "Mine Stall (1/1)", "1: 1 COAL \"Coal\" | Buy: 4.00$ | Sell: 1.12$ (base 1.00$)");
            has(m.run("alice: /market nope"), "[alice] [Market] There is no such stall.");
            // The catalog list is changed in place. Inserting 36 copies of its fourth item at the
            // front pushes the stall past one page, so page 1 opens with a copy and page 2 opens
            // with the first original good, OAK_LOG.
            List<MarketItem> goods = m.plugin().catalog().section("lumber").items;
            goods.addAll(0, Collections.nCopies(36, goods.get(3)));
            has(m.run("alice: /market lumber", "view alice"), "Lumber Stall (1/2)",
                    "43: 1 ARROW \"Next page (page 2)\"");
            // On the last page there is a Previous arrow at 37 and no Next arrow at 43.
            String out = m.run("click alice 43", "view alice");
            has(out, "Lumber Stall (2/2)", "0: 1 OAK_LOG", "37: 1 ARROW \"Previous page (page 1)\"");
            assertFalse(out.contains("43: 1 ARROW"), out);
            // Clicking slot 1 of page 2 opens the trade menu for Birch Log.
            has(m.run("click alice 1", "view alice"), "Buy Birch Log");
            // From the trade menu, 49 returns to page 2 of the stall, and 37 then steps back to
            // page 1, whose first slot holds a STICK copy.
            has(m.run("click alice 49", "click alice 37", "view alice"), "Lumber Stall (1/2)", "0: 1 STICK");
            // openStall clamps an out-of-range page: 9 opens the last page, 2, and -3 opens page
            // 1.
            m.plugin().gui().openStall(m.player("alice"), m.plugin().catalog().section("lumber"), 9);
            has(m.run("view alice"), "Lumber Stall (2/2)");
            m.plugin().gui().openStall(m.player("alice"), m.plugin().catalog().section("lumber"), -3);
            has(m.run("view alice"), "Lumber Stall (1/2)");
        }
    }

    // Job 9: the board lists the wanted goods; 49 leads back from board, stall and trade.
    @Test
    void demandBoard() throws Exception {
        try (Market m = new Market()) {
            // Only remaining is set, so the +35% shown below is the bonus the board gives an entry
            // loaded without one.
            YamlConfiguration wanted = new YamlConfiguration();
            wanted.set("wanted.WHEAT.remaining", 40);
            m.plugin().board().load(wanted);
            has(m.run("join alice", "alice: /market", "view alice"), "- Wheat +35% (40 wanted)");
            has(m.run("click alice 40", "view alice"), "Demand board",
                    "10: 1 WHEAT \"Wheat\" | Bonus: +35% | Still wanted: 40");
            has(m.run("click alice 49", "view alice"), "Lichden Market");
            // 49 goes back one level at a time: from the Wheat trade menu to the farm stall, then
            // from the stall to the main menu.
            has(m.run("alice: /market farm", "click alice 0", "click alice 49", "view alice"), "Farm Stall (1/1)");
            has(m.run("click alice 49", "view alice"), "Lichden Market");
            m.plugin().board().load(null);
            // /market demand opens the board directly, and an empty board shows a single PAPER
            // placeholder in slot 22.
            has(m.run("alice: /market demand", "view alice"), "22: 1 PAPER \"The board is empty\"");
        }
    }
}
