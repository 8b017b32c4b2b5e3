/*
 * Checks buying and selling through a good's trade menu, where clicks on numbered slots change the
 * amount, 31 confirms and 49 goes back. amount reads the pending amount from the MenuHolder of
 * alice's open menu, and wheat counts her wheat, so a test can check state between clicks. Each
 * test except the payment one empties the board first so that no demand bonus moves the prices.
 */
package dorsavik.lichdenmarket;

import static dorsavik.lichdenmarket.Market.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

import standin.MemoryEconomy;

/** Jobs 4 and 5: buying and selling through a stall's trade menu. */
class TradeTest {

    /**
     * The clicks run first and the holder is cast afterwards, so alice must still be in a market
     * menu when this returns.
     */
    private static int amount(Market m, String... clicks) {
        m.run(clicks);
        return ((MenuHolder) m.player("alice").getOpenInventory().getTopInventory().getHolder()).amount;
    }

    private static int wheat(Market m) {
        return m.plugin().gui().count(m.player("alice"), Material.WHEAT);
    }

    // Job 4: amount buttons within the cap, confirm pays, gives, moves stock, logs; refusals; drops.
    @Test
    void buy() throws Exception {
        try (Market m = new Market()) {
            m.plugin().board().load(null);
            m.run("join alice", "money alice 100", "alice: /market farm");
            assertEquals(41, amount(m, "click alice 0", "click alice 16", "click alice 11", "click alice 12"));
            assertEquals(10, amount(m, "click alice 10", "click alice 15", "click alice 14"));
            assertEquals(9, amount(m, "click alice 33", "click alice 15"));
            // 29 sets the largest amount alice can pay for: 100$ at 2.00$ each gives 50.
            assertEquals(50, amount(m, "click alice 29"));
            has(m.run("click alice 31", "money alice"), "Bought 50 Wheat for 100.00$.", "alice has 0.00");
            assertEquals(50, wheat(m));
            // Buying takes goods out of stock, so wheat stock is now -50.
            assertEquals(-50, m.plugin().stock().get(Material.WHEAT));
            has(Files.readString(m.data("data/log.txt")), " alice buy 50 WHEAT 100.00 farm");
            // With stock at -50, one wheat now costs 2.20$ instead of 2.00$, and alice has no
            // money left.
            has(m.run("click alice 0", "click alice 31"), "[alice] [Market] You need 2.20$ more.");
            has(m.run("click alice 49", "click alice 4"), "[alice] [Market] That cannot be bought here.");
            // The cobblestone fills the bag apart from room for 14 more wheat on the existing
            // stack. 50$ buys 22, so 14 top that stack up to 64 and the other 8 are dropped at her
            // feet.
            has(m.run("give alice COBBLESTONE 2240", "money alice 50", "click alice 0", "click alice 29",
                    "click alice 31"), "Bought 22 Wheat", "Your bag was full, the rest is at your feet.",
                    "(8 WHEAT dropped");
            assertEquals(64, wheat(m));
        }
    }

    // Job 5: right-click sells through the trade menu, shift-right sells all, none in the bag refused.
    @Test
    void sell() throws Exception {
        try (Market m = new Market()) {
            m.plugin().board().load(null);
            m.run("join alice", "give alice WHEAT 10", "alice: /market farm");
            assertEquals(2, amount(m, "click alice 0 right", "click alice 16", "click alice 11"));
            has(m.run("click alice 31", "money alice"), "Sold 2 Wheat for 1.00$.", "alice has 1.00");
            // Selling adds to stock, so the 2 sold wheat raise it from 0 to 2.
            assertEquals(2, m.plugin().stock().get(Material.WHEAT));
            // A shift-right click on the stall sells all 8 remaining wheat at once.
            has(m.run("click alice 0 shift_right", "money alice"), "Sold 8 Wheat for 4.00$.", "alice has 5.00");
            assertEquals(0, wheat(m));
            has(m.run("click alice 0 right"), "[alice] [Market] You do not have enough of that.");
        }
    }

    // Rule: a sale whose payment fails gives the goods back and says market-closed.
    @Test
    void failedPaymentGivesGoodsBack() throws Exception {
        try (Market m = new Market()) {
            // This economy fails every deposit. hook() is called after register so that the bank
            // pays through it.
            m.console.server().register(Economy.class, new MemoryEconomy() {
                @Override
                public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                    return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "closed");
                }
            });
            m.plugin().bank().hook();
            // The failed payment undoes the sale: all 5 wheat come back, stock stays 0 and no log
            // line is written.
            has(m.run("join alice", "give alice WHEAT 5", "alice: /market farm", "click alice 0 shift_right"),
                    "The market cannot pay right now. Your goods were given back.");
            assertEquals(5, wheat(m));
            assertEquals(0, m.plugin().stock().get(Material.WHEAT));
            assertFalse(Files.exists(m.data("data/log.txt")));
        }
    }
}
