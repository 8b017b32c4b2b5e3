/*
 * Checks behaviour that outlasts a single command: the timed task that decays stock and writes
 * files, state kept across a stop and a restart in the same folder, and who may use the market and
 * where. Each test drives a started market by console lines, then reads the printed text or files
 * under the plugin's data folder.
 */
package dorsavik.lichdenmarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StateTest {

    // Job 21: every 12000 ticks stock decays, wages follow, the state and the price copy are written.
    @Test
    void periodicTask() throws Exception {
        try (Market m = new Market()) {
            // After 11999 ticks the task has not yet run, so no state file exists. One more tick
            // reaches 12000.
            m.run("/lichdenmarket stock set wheat 100", "/lichdenmarket stock set carrot 1", "tick 11999");
            assertFalse(Files.exists(m.data("data/market.yml")));
            assertTrue(m.run("tick 1", "boosts").contains("Farmer: money boost -0.04"));
            String state = Files.readString(m.data("data/market.yml"));
            // Wheat has decayed from 100 to 96.0. Carrot fell from 1 to 0.96 and was not written,
            // so wheat is the only stock line before board.
            assertTrue(state.contains("stock:\n  WHEAT: 96.0\nboard:"), state);
            String copy = Files.readString(m.data("compat/shops/farm.yml"));
            assertTrue(copy.contains("buy: 1.63") && copy.contains("sell: 0.41"), copy);
        }
    }

    // Job 25: stock, board, deals, posts and the log survive a stop and a new start.
    @Test
    void stateSurvivesRestart() throws Exception {
        String show = "/lichdenmarket demand list";
        Path folder;
        String before;
        try (Market m = new Market()) {
            // The folder is kept so the second Market starts on the same files, which makes it a
            // restart.
            folder = m.folder;
            // The deal, the post on block 1 2 3, and a sale of 10 wheat that raises the stock of
            // 100 to 110 are all made before the stop.
            m.run("join alice op", "/lichdenmarket stock set wheat 100", "/lichdenmarket deal set alice farm 10 5",
                    "alice: /lichdenmarket post set farm", "block alice 1 2 3", "give alice wheat 10", "alice: /sell hand");
            before = m.run(show);
            // Once the plugin is stopped here, close() finds it disabled and does not stop it a
            // second time.
            m.run("stop");
        }
        try (Market m = new Market(folder)) {
            assertEquals(before, m.run(show));
            // Clicking the same block after the restart must open the farm stall, which shows the
            // post was kept.
            String out = m.run("/lichdenmarket price wheat", "/lichdenmarket deal list alice", "join alice", "block alice 1 2 3", "view alice");
            assertTrue(out.contains("stock 110.00.") && out.contains("Farm Stall from Hilde: buy -10%, sell +5%")
                    && out.contains("\nFarm Stall (1/1)\n"), out);
            assertTrue(Files.readString(m.data("data/log.txt")).contains(" alice sell 10 WHEAT "));
        }
    }

    // Job 26: permissions, players-only commands, disabled worlds (by /market and by a post).
    @Test
    void whoMayUseIt() throws Exception {
        try (Market m = new Market()) {
            Path config = m.data("config.yml");
            // The config is edited after the start, so the change takes effect only at bob's
            // reload. World_Nether matches world_nether, so world names match without regard to
            // case.
            Files.writeString(config, Files.readString(config).replace("disabled-worlds: []", "disabled-worlds: [World_Nether]"));
            // Console lines carry no [name] prefix, and the console's /market, /sell and post list
            // are refused as player-only. post set first asks for a block. The first block click
            // sets the post, and the second, in the closed world, is refused in the same way as
            // /market.
            assertEquals("""
                    alice joined world.
                    bob joined world_nether as an op.
                    [alice] [Market] You may not do that.
                    [Market] Only players can do that.
                    [Market] Only players can do that.
                    [Market] Only players can do that.
                    [bob] [Market] Reloaded: 16 good(s) across 3 stall(s).
                    [bob] [Market] The market is closed in this world.
                    [bob] [Market] Right-click the block for the post, or look at one within 6 blocks.
                    [bob] [Market] Post set for farm.
                    [bob] [Market] The market is closed in this world.
                    """, m.run("join alice", "join bob op world_nether", "alice: /lichdenmarket status", "/market", "/sell",
                    "/lichdenmarket post list", "bob: /lichdenmarket reload", "bob: /market", "bob: /lichdenmarket post set farm",
                    "block bob 1 2 3", "block bob 1 2 3", "alice: /market"));
            // Alice, in an open world, gets the menu, which shows up as a MenuHolder on her top
            // inventory.
            assertTrue(m.player("alice").getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder);
        }
    }
}
