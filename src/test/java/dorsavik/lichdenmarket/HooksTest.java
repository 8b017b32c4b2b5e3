package dorsavik.lichdenmarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class HooksTest {

    private static final String WHEAT_QUEST = "quests: {q1: {objectives: {o1: {objectiveType: %s, specifics: {itemStackSelection: {materials: {0: %s}}}}}}}";

    private static void quest(Path server, String category, String yaml) throws Exception {
        Path file = server.resolve("plugins/NotQuests/" + category + "/quests.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    private static String line(String out, String part) {
        return out.lines().filter(l -> l.contains(part)).findFirst().orElse("");
    }

    // Job 19: tab completion of /market, /sell and /lichdenmarket, filtered by the typed word.
    @Test
    void tabCompletes() throws Exception {
        try (Market m = new Market()) {
            m.run("join alice");
            assertEquals("[tab] farm, mine, lumber, demand\n[tab] hand, all, gui\n[tab] status, stock\n[tab] add, set, clear\n"
                    + "[tab] IRON_INGOT\n", m.run("tab alice /market ", "tab alice /sell ", "tab alice /lichdenmarket st",
                    "tab alice /lichdenmarket stock ", "tab alice /lichdenmarket price Ir"));
        }
    }

    // Job 20: placeholders, known and unknown.
    @Test
    void placeholders() throws Exception {
        try (Market m = new Market()) {
            YamlConfiguration board = new YamlConfiguration();
            board.set("wanted.COAL.remaining", 50);
            m.plugin().board().load(board);
            m.run("join alice", "job alice Farmer 30", "/lichdenmarket stock set wheat 128", "/lichdenmarket deal set alice farm 10 5");
            assertEquals("Spring|1 March|1|Coal|50|Farmer|12|1.50|0.44|2.00|0.50|128.00|95|10||100\n", m.run("papi alice "
                    + "%lichdenmarket_season%|%lichdenmarket_date%|%lichdenmarket_demand_count%|%lichdenmarket_demand%|%lichdenmarket_demand_coal%|"
                    + "%lichdenmarket_career%|%lichdenmarket_career_bonus%|%lichdenmarket_buy_wheat%|%lichdenmarket_sell_wheat%|"
                    + "%lichdenmarket_base_buy_wheat%|%lichdenmarket_base_sell_wheat%|%lichdenmarket_stock_wheat%|%lichdenmarket_index_farm%|"
                    + "%lichdenmarket_deal_buy_farm%|%lichdenmarket_nope%|%lichdenmarket_index_nope%"));
        }
    }

    // Job 22: a season change re-prices, is announced, and hides or shows seasonal goods.
    @Test
    void seasonChange() throws Exception {
        try (Market m = new Market()) {
            m.plugin().board().load(null);
            String summer = m.run("join alice", "season summer", "tick 20", "alice: /market farm", "view alice");
            assertTrue(line(summer, "Sweet Berries").endsWith("Buy: 3.60$ (base 4.00$) | Sell: 0.90$ (base 1.00$) | Left-click to buy"
                    + " | Right-click to sell | Shift-right-click to sell all"), summer);
            String winter = m.run("season winter", "tick 20", "alice: /market farm", "view alice", "click alice 3");
            assertTrue(winter.contains("[alice] [Market] The season is now Winter. Prices have changed."), winter);
            assertTrue(line(winter, "\"Wheat\"").endsWith("Buy: 2.30$ (base 2.00$) | Sell: 0.58$ (base 0.50$) | Left-click to buy"
                    + " | Right-click to sell | Shift-right-click to sell all"), winter);
            assertTrue(line(winter, "Sweet Berries").endsWith("| Out of season, back in Summer"), winter);
            assertTrue(winter.endsWith("[alice] [Market] Out of season. Back in Summer.\n"), winter);
        }
    }

    // Job 22 rules: a good's own season modifier, stalls with and without a table entry.
    @Test
    void seasonModifiers() throws Exception {
        try (Market m = new Market()) {
            m.plugin().board().load(null);
            String papi = "papi alice %lichdenmarket_sell_pumpkin% %lichdenmarket_sell_wheat% %lichdenmarket_buy_oak_log% %lichdenmarket_buy_coal%";
            assertTrue(m.run("join alice", "season fall", "tick 20", papi).endsWith("\n2.40 0.50 3.00 4.00\n"));
            assertTrue(m.run("season winter", "tick 20", papi).endsWith("\n3.45 0.58 3.30 4.00\n"));
        }
    }

    // Job 23: the career sell bonus, capped, and the rank-gated diamond.
    @Test
    void careers() throws Exception {
        try (Market m = new Market()) {
            m.plugin().board().load(null);
            String papi = "papi alice %lichdenmarket_sell_wheat% %lichdenmarket_sell_apple% %lichdenmarket_sell_coal%";
            assertTrue(m.run("join alice", papi, "job alice Farmer 30", papi, "job alice Farmer 60", papi)
                    .endsWith("0.50 1.25 1.00\nalice is a level 30 Farmer.\n0.56 1.40 1.00\nalice is a level 60 Farmer.\n0.60 1.50 1.00\n"));
            assertFalse(m.run("alice: /market mine", "view alice").contains("DIAMOND"));
            assertFalse(m.run("job alice Miner 9", "alice: /market mine", "view alice").contains("DIAMOND"));
            assertTrue(m.run("job alice Miner 10", "alice: /market mine", "view alice")
                    .contains("5: 1 DIAMOND \"Diamond\" | Buy: 200.00$ | Sell: 52.00$ (base 50.00$)"));
        }
    }

    // Job 24: a Quick Job's item objective shows in status and on the stall.
    @Test
    void quickJobs() throws Exception {
        Path server = Files.createTempDirectory("market");
        quest(server, "farming", WHEAT_QUEST.formatted("DeliverItems", "minecraft:wheat"));
        try (Market m = new Market(server)) {
            String out = m.run("join alice op", "alice: /lichdenmarket status", "alice: /market farm", "view alice");
            assertTrue(out.contains("Quick Jobs ask for 1 of them."), out);
            assertTrue(line(out, "\"Wheat\"").contains("| Asked for by a Quick Job"), out);
            assertFalse(line(out, "\"Carrot\"").contains("Quick Job"), out);
        }
    }

    // Job 24 rules: other objective types, unknown materials and broken files add nothing; reload re-reads.
    @Test
    void questReader() throws Exception {
        try (Market m = new Market()) {
            quest(m.folder, "a", WHEAT_QUEST.formatted("deliveritems", "nosuchthing"));
            quest(m.folder, "b", WHEAT_QUEST.formatted("BreakBlocks", "carrot"));
            quest(m.folder, "c", "quests: [broken");
            quest(m.folder, "d", WHEAT_QUEST.formatted("CollectItems", "apple"));
            m.run("/lichdenmarket reload");
            QuestHook quests = m.plugin().quests();
            assertEquals(1, quests.size());
            assertTrue(quests.asksFor(Material.APPLE));
            assertEquals(3, quests.questsRead());
        }
    }
}
