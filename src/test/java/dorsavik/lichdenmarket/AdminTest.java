package dorsavik.lichdenmarket;

import static dorsavik.lichdenmarket.Market.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class AdminTest {

    private static String run(Market m, String... lines) {
        m.plugin().board().entries().forEach(e -> m.plugin().board().fill(e.material, 9999));
        return m.run(lines);
    }

    // Job 10 and who may: status for an op and the console; a non-op gets no-permission.
    @Test
    void status() throws Exception {
        try (Market m = new Market()) {
            has(m.run("join alice op", "join bob", "bob: /lichdenmarket status", "alice: /lichdenmarket status",
                    "/lichdenmarket status"), "[bob] [Market] You may not do that.",
                    "[alice] [Market] Goods: 16 across 3 stalls.", "\n[Market] Goods: 16 across 3 stalls.",
                    "[Market] Season: Spring (1 March) source: RealisticSeasons event", "keeper deals: 0");
        }
    }

    // Job 11: reload takes up changed messages.yml and config.yml.
    @Test
    void reload() throws Exception {
        try (Market m = new Market()) {
            edit(m.data("messages.yml"), "There is no such stall.", "No stall by that name.");
            edit(m.data("config.yml"), "decimals: 2", "decimals: 3");
            has(run(m, "join alice", "/lichdenmarket reload", "alice: /market nowhere", "/lichdenmarket price WHEAT"),
                    "[Market] Reloaded: 16 good(s) across 3 stall(s).", "[alice] [Market] No stall by that name.",
                    "Wheat: base sell 0.500$, now 0.500$");
        }
    }

    private static void edit(Path file, String from, String to) throws Exception {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    // Job 12: export writes the EconomyShopGUI-shaped copy with the current drifted prices.
    @Test
    void export() throws Exception {
        try (Market m = new Market()) {
            m.plugin().stock().set(Material.WHEAT, 256);
            has(m.run("/lichdenmarket export"), "Price copy written to");
            has(Files.readString(m.data("compat/shops/farm.yml")), "material: WHEAT\n        buy: 1.1\n        sell: 0.28");
            has(Files.readString(m.data("compat/sections/farm.yml")), "slot: 20");
            has(Files.readString(m.data("compat/config.yml")), "Winter:\n    farm:\n      all: +15%");
        }
    }

    // Job 13: Jobs money boosts follow each stall's index through a season change and stock.
    @Test
    void wages() throws Exception {
        try (Market m = new Market()) {
            has(m.run("/lichdenmarket stock set COAL -512", "season winter", "tick 20", "boosts", "/lichdenmarket wages"),
                    "Farmer: money boost +0.15", "Miner: money boost +0.10", "Woodcutter: money boost +0.10",
                    "Wages: Winter: Farmer +15%, Miner +10%, Woodcutter +10%");
        }
    }

    // Job 14: price of a good; an unknown one -> admin-unknown-item.
    @Test
    void price() throws Exception {
        try (Market m = new Market()) {
            has(run(m, "/lichdenmarket price wheat", "/lichdenmarket price PUMPKIN", "/lichdenmarket price DIAMOND_SWORD"),
                    "Wheat: base sell 0.50$, now 0.50$, stock 0.00.", "Season 0%, drift 0%, demand 0%, buy 2.00$",
                    "demand 0%, buy -", "[Market] That good is not in the market.");
        }
    }

    // Job 15: stock add|set|clear move the price; bad amount -> admin-usage.
    @Test
    void stock() throws Exception {
        try (Market m = new Market()) {
            has(run(m, "/lichdenmarket stock add WHEAT 64", "/lichdenmarket stock set WHEAT -512",
                    "/lichdenmarket price WHEAT", "/lichdenmarket stock add WHEAT lots",
                    "/lichdenmarket stock add DIAMOND_SWORD 1", "/lichdenmarket stock clear all"),
                    "Stock of Wheat is now 64.00.", "Stock of Wheat is now -512.00.", "now 0.80$", "buy 3.20$",
                    "Usage: /lichdenmarket stock <add|set> <material> <amount>", "That good is not in the market.",
                    "Stock of everything is now 0.");
            assertEquals(0, m.plugin().stock().tracked());
        }
    }

    // Job 16: demand draw|list|fill; filling a want to zero announces board-filled.
    @Test
    void demand() throws Exception {
        try (Market m = new Market()) {
            String out = m.run("join alice", "/lichdenmarket demand draw");
            has(out, "[alice] [Market] The demand board has new wants.");
            assertEquals(3, out.split("still wanted").length - 1, out);
            DemandBoard.Entry e = m.plugin().board().entries().get(0);
            String name = Text.niceName(e.material.name());
            int left = e.remaining;
            out = m.run("/lichdenmarket demand fill " + e.material + " 1");
            has(out, name + ": +35%, " + (left - 1) + " still wanted");
            assertTrue(!out.contains("no longer"), out);
            has(m.run("/lichdenmarket demand fill " + e.material + " 9999", "/lichdenmarket demand list"),
                    "[alice] [Market] " + name + " is no longer wanted on the demand board.", name + ": +35%, 0 still wanted");
        }
    }

    // Job 17: deal set|list|clear, clamped to the maximums, and the deal in that player's prices.
    @Test
    void deal() throws Exception {
        try (Market m = new Market()) {
            has(run(m, "join alice", "/lichdenmarket deal set alice farm 10 0", "alice: /market farm", "view alice",
                    "/lichdenmarket deal set alice mine 50% 80", "/lichdenmarket deal set alice nowhere 5 5",
                    "/lichdenmarket deal list alice", "/lichdenmarket deal clear alice", "/lichdenmarket deal list alice"),
                    "Gave alice a deal at Farm Stall from Hilde: buy -10%, sell 0%, days 7.",
                    "[alice] [Market] alice, Hilde at Farm Stall gives you a deal", "Buy: 1.80$ (base 2.00$)",
                    "[Market] There is no such stall.", "Farm Stall from Hilde: buy -10%, sell 0%, days left 7",
                    "Mine Stall from Bram: buy -15%, sell +20%, days left 7", "Cleared the deal(s) of alice.",
                    "alice has no deals.");
        }
    }

    // Job 18: post set then a block click sets it; a click opens the stall; list and remove.
    @Test
    void post() throws Exception {
        try (Market m = new Market()) {
            has(m.run("join alice op", "join bob", "alice: /lichdenmarket post set farm", "block alice 1 2 3",
                    "block bob 1 2 3", "view bob", "alice: /lichdenmarket post list", "alice: /lichdenmarket post remove",
                    "alice: /lichdenmarket post remove"),
                    "Right-click the block for the post", "[alice] [Market] Post set for farm.", "Farm Stall (1/1)",
                    "[alice] [Market] - farm at world:1:2:3", "[alice] [Market] Post removed.", "[alice] [Market] No post found.");
            assertEquals(0, m.plugin().posts().size());
        }
    }
}
