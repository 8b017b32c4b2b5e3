/*
 * Runs the market's trades for one player. Single buys and sells check that the item can trade and
 * is in season, price it through the plugin's pricing with the item's catalog section, move money
 * through the bank and goods through the gui helpers, then record the trade in stock, the demand
 * board (for sales) and the ledger before calling afterTrade. Sales take goods first and pay
 * second, and goods whose payment is refused go back to the player. The bulk paths either hand off
 * to sell or repeat the same steps per material or slot, summing payouts into one summary message.
 */
package dorsavik.lichdenmarket;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Buy and sell transactions. Keeps the bank, the inventory, the stock counters and the ledger
 * consistent: goods that could not be paid for go back to the player.
 */
final class Trades {

    /**
     * The class keeps no state of its own; bank, stock, board and ledger all come from the plugin,
     * so every caller works on the same shared services.
     */
    private final LichdenMarket plugin;

    Trades(LichdenMarket plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: buyable, in season, positive amount, then funds. Money is taken
     * before goods are handed over, so a failed take delivers nothing. Returns true only when
     * money was taken.
     */
    boolean buy(Player player, MarketItem item, int amount) {
        Text text = plugin.text();
        if (!item.buyable()) {
            text.send(player, "cannot-buy");
            return false;
        }
        if (!plugin.pricing().inSeason(item)) {
            text.send(player, "out-of-season", "season", plugin.pricing().nextSeason(item));
            return false;
        }
        if (amount <= 0) {
            return false;
        }
        Catalog.Section section = plugin.catalog().section(item.section);
        // Unit price times amount, rounded to cents: a unit price of 1.234 for 3 items gives
        // 3.702, which becomes 3.70.
        double price = round(plugin.pricing().buyPrice(item, player, section) * amount);
        if (!plugin.bank().has(player, price)) {
            // Shows the shortfall, not the full price, floored at zero: a price of 10.00 with a
            // balance of 7.50 shows 2.50.
            text.send(player, "not-enough-money", "price", text.money(Math.max(0.0, price - plugin.bank().balance(player))));
            return false;
        }
        // A passing has check does not guarantee that take succeeds, and this failure reports the
        // full price instead.
        if (!plugin.bank().take(player, price)) {
            text.send(player, "not-enough-money", "price", text.money(price));
            return false;
        }
        // give returns how many items did not fit and were dropped. The full amount still counts
        // as delivered, so stock falls by all of it, and a market sale makes stock negative.
        int dropped = plugin.gui().give(player, item.material, amount);
        plugin.stock().add(item.material, -amount);
        plugin.ledger().write(player, "buy", item.material.name(), amount, price, item.section);
        text.send(player, "bought", "amount", amount, "item", item.plainName(), "price", text.money(price));
        if (dropped > 0) {
            text.send(player, "dropped-at-feet");
        }
        plugin.afterTrade();
        return true;
    }

    boolean sell(Player player, MarketItem item, int amount) {
        Text text = plugin.text();
        if (!item.sellable()) {
            text.send(player, "cannot-sell");
            return false;
        }
        if (!plugin.pricing().inSeason(item)) {
            text.send(player, "out-of-season", "season", plugin.pricing().nextSeason(item));
            return false;
        }
        int owned = plugin.gui().count(player, item.material);
        if (owned <= 0 || amount <= 0) {
            text.send(player, "not-enough-items");
            return false;
        }
        // Asking for more than the player owns sells what they own: asking 100 with 40 held sells
        // 40.
        int removed = Math.min(amount, owned);
        Catalog.Section section = plugin.catalog().section(item.section);
        double unit = plugin.pricing().sellPrice(item, player, section);
        double payout = round(unit * removed);

        // remove may take fewer than asked, so the payout is recomputed on the count actually
        // removed, and players are paid only for goods that left their inventory.
        int actuallyRemoved = plugin.gui().remove(player, item.material, removed);
        if (actuallyRemoved <= 0) {
            text.send(player, "not-enough-items");
            return false;
        }
        if (actuallyRemoved != removed) {
            payout = round(unit * actuallyRemoved);
        }
        if (!plugin.bank().give(player, payout)) {
            // Never keep goods nobody has paid for.
            plugin.gui().give(player, item.material, actuallyRemoved);
            text.send(player, "market-closed");
            return false;
        }
        // Stock, board and ledger are touched only after payment succeeds, so a refused payment
        // leaves all three unchanged.
        plugin.stock().add(item.material, actuallyRemoved);
        // A non-null result is the board entry this sale completed, and only that triggers the
        // board-filled announcement.
        DemandBoard.Entry finished = plugin.board().fill(item.material, actuallyRemoved);
        plugin.ledger().write(player, "sell", item.material.name(), actuallyRemoved, payout, item.section);
        text.send(player, "sold", "amount", actuallyRemoved, "item", item.plainName(), "price", text.money(payout));
        if (finished != null) {
            plugin.announce("board-filled", "item", Text.niceName(finished.material.name()));
        }
        plugin.afterTrade();
        return true;
    }

    // ---- bulk sell ------------------------------------------------------------------------------

    void sellHand(Player player, int amount) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            plugin.text().send(player, "sold-nothing");
            return;
        }
        MarketItem item = plugin.catalog().item(held.getType());
        if (item == null || !item.sellable()) {
            plugin.text().send(player, "cannot-sell");
            return;
        }
        if (!plugin.gui().tradeable(held, held.getType())) {
            plugin.text().send(player, "cannot-sell");
            return;
        }
        // Zero or a negative amount sells the whole held stack; a positive amount is capped at the
        // stack size, so asking 80 while holding 64 sells 64.
        int want = amount > 0 ? Math.min(amount, held.getAmount()) : held.getAmount();
        sell(player, item, want);
    }

    void sellEverything(Player player) {
        // Stacks are merged by material, so two stacks of 64 of one material become a single entry
        // of 128 and are priced and logged once.
        Map<Material, Integer> haul = new LinkedHashMap<>();
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            MarketItem item = plugin.catalog().item(stack.getType());
            if (item == null || !item.sellable() || !plugin.pricing().inSeason(item)) {
                continue;
            }
            if (!plugin.gui().tradeable(stack, stack.getType())) {
                continue;
            }
            haul.merge(stack.getType(), stack.getAmount(), Integer::sum);
        }
        sellHaul(player, haul);
    }

    /**
     * Each material is settled on its own. A refused payment puts that material back and moves on,
     * and kinds counts only the materials actually paid for. Season is not checked here.
     */
    void sellHaul(Player player, Map<Material, Integer> haul) {
        Text text = plugin.text();
        if (haul.isEmpty()) {
            text.send(player, "sold-nothing");
            return;
        }
        double total = 0;
        int kinds = 0;
        for (Map.Entry<Material, Integer> entry : haul.entrySet()) {
            MarketItem item = plugin.catalog().item(entry.getKey());
            if (item == null || !item.sellable()) {
                continue;
            }
            Catalog.Section section = plugin.catalog().section(item.section);
            int removed = plugin.gui().remove(player, entry.getKey(), entry.getValue());
            if (removed <= 0) {
                continue;
            }
            // Priced on the removed count, after removal, so a partial removal is paid only for
            // what was taken.
            double value = round(plugin.pricing().sellPrice(item, player, section) * removed);
            if (!plugin.bank().give(player, value)) {
                plugin.gui().give(player, entry.getKey(), removed);
                continue;
            }
            plugin.stock().add(entry.getKey(), removed);
            DemandBoard.Entry finished = plugin.board().fill(entry.getKey(), removed);
            if (finished != null) {
                plugin.announce("board-filled", "item", Text.niceName(finished.material.name()));
            }
            plugin.ledger().write(player, "sell", entry.getKey().name(), removed, value, item.section);
            total += value;
            kinds++;
        }
        if (kinds == 0) {
            text.send(player, "sold-nothing");
            return;
        }
        // The summed payouts are rounded again, because adding many cent values as doubles can
        // leave tiny fractional remainders.
        text.send(player, "sold-many", "count", kinds, "price", text.money(round(total)));
        plugin.afterTrade();
    }

    /**
     * Sells the sellable stacks in the first {@code claimedSlots} slots of an inventory. Every slot read
     * is emptied; stacks that cannot be sold go back to the player or drop at their feet.
     */
    void sellChest(Player player, Inventory inventory, int claimedSlots) {
        Text text = plugin.text();
        double total = 0;
        int sold = 0;
        int returned = 0;
        // Bounded by both limits, so a claimedSlots value larger than the inventory stops at its
        // last slot.
        for (int i = 0; i < claimedSlots && i < inventory.getSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            // The slot is emptied before any check. Every non-empty slot read therefore ends as a
            // sale or as a return to the player, and nothing stays in the inventory.
            inventory.setItem(i, null);
            MarketItem item = plugin.catalog().item(stack.getType());
            boolean sellable = item != null && item.sellable() && plugin.pricing().inSeason(item)
                    && plugin.gui().tradeable(stack, stack.getType());
            if (!sellable) {
                returned += returnToPlayer(player, stack);
                continue;
            }
            Catalog.Section section = plugin.catalog().section(item.section);
            double value = round(plugin.pricing().sellPrice(item, player, section) * stack.getAmount());
            if (!plugin.bank().give(player, value)) {
                returned += returnToPlayer(player, stack);
                continue;
            }
            plugin.stock().add(stack.getType(), stack.getAmount());
            DemandBoard.Entry finished = plugin.board().fill(stack.getType(), stack.getAmount());
            if (finished != null) {
                plugin.announce("board-filled", "item", Text.niceName(finished.material.name()));
            }
            // The ledger records "chest" as the section for these sales, not the item's catalog
            // section.
            plugin.ledger().write(player, "sell", stack.getType().name(), stack.getAmount(), value, "chest");
            total += value;
            sold++;
        }
        if (sold > 0) {
            text.send(player, "sold-many", "count", sold, "price", text.money(round(total)));
            plugin.afterTrade();
        }
        if (returned > 0) {
            text.send(player, "dropped-at-feet");
        }
    }

    /** Puts a stack back into the player's inventory and drops what does not fit; returns the dropped amount. */
    private int returnToPlayer(Player player, ItemStack stack) {
        // addItem returns what did not fit, and each leftover stack is dropped at the player's
        // location. The returned count is the dropped amount only, so "dropped-at-feet" is sent
        // only when something actually hit the ground.
        int leftover = 0;
        for (ItemStack left : player.getInventory().addItem(stack).values()) {
            leftover += left.getAmount();
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        player.updateInventory();
        return leftover;
    }

    /**
     * Rounds to cents by scaling by 100 and rounding: 3.456 becomes 345.6, then 346, then 3.46.
     */
    private double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
