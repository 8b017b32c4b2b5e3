/*
 * Sends inventory clicks, drags, closes and right-clicks on blocks to the market's menu logic, but
 * only for inventories whose holder is a MenuHolder. Every menu kind except the sell chest has its
 * clicks cancelled first. The click is then routed by raw slot and the holder's kind, which opens
 * other menus, steps a trade amount or settles a trade through the plugin's gui, pricing and
 * trades helpers. The sell chest lets items into its first free slots only, on click and drag
 * alike, and sells what it holds when it closes. Right-clicking a post block opens its stall, or
 * finishes a post an admin is placing.
 */
package dorsavik.lichdenmarket;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Routes every click in our inventories to the menus. */
final class MarketListener implements Listener {

    /**
     * Catalog, menu, pricing and trade lookups all go through this instance. The listener's only
     * other state is the MenuHolder on each open inventory.
     */
    private final LichdenMarket plugin;

    MarketListener(LichdenMarket plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // Inventories held by anything other than a MenuHolder pass through untouched.
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // The sell chest is the one menu where items may be placed.
        if (holder.kind == MenuHolder.Kind.SELL_CHEST) {
            onSellChestClick(event, holder);
            return;
        }
        event.setCancelled(true);
        // Clicks in the player's own inventory stay cancelled but trigger nothing; only the top
        // menu's slots act.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getInventory())) {
            return;
        }
        int slot = event.getRawSlot();
        // When the footer is on, raw slots 45 and 53 override whatever the menu kind puts there.
        // 45 opens the profile, and 53 is swallowed so that no menu action fires.
        if (slot == 45 && plugin.footerEnabled()) {
            plugin.openProfile(player);
            return;
        }
        if (slot == 53 && plugin.footerEnabled()) {
            return;
        }
        switch (holder.kind) {
            case MAIN -> onMain(player, slot);
            case BOARD -> onBoard(player, slot);
            case STALL -> onStall(player, holder, slot, event.getClick());
            case TRADE -> onTrade(player, holder, slot, event.getInventory());
            default -> {
            }
        }
    }

    // --- main -----------------------------------------------------------

    private void onMain(Player player, int slot) {
        // Slot 49 leaves to the hub, and slot 40 opens the board only while the board is enabled.
        // Otherwise the first section whose slot matches opens at page 0.
        if (slot == 49) {
            plugin.leaveToHub(player);
            return;
        }
        if (slot == 40 && plugin.board().enabled()) {
            plugin.gui().openBoard(player);
            return;
        }
        for (Catalog.Section section : plugin.catalog().sections()) {
            if (section.slot == slot) {
                plugin.gui().openStall(player, section, 0);
                return;
            }
        }
    }

    // --- stall ----------------------------------------------------------

    private void onStall(Player player, MenuHolder menu, int slot, ClickType click) {
        // The holder keeps the section's name, not the section, so a reload that dropped the
        // section is caught here.
        Catalog.Section section = plugin.catalog().section(menu.section);
        if (section == null) {
            // The stall was reloaded out from under us.
            plugin.gui().openMain(player);
            return;
        }
        if (slot == 49) {
            plugin.gui().openMain(player);
            return;
        }
        // Slots 37 and 43 step the page back or forward by one and pass the new page on as is.
        if (slot == 37) {
            plugin.gui().openStall(player, section, menu.page - 1);
            return;
        }
        if (slot == 43) {
            plugin.gui().openStall(player, section, menu.page + 1);
            return;
        }
        // Only raw slots 0 to PER_PAGE-1 hold items; the navigation slots were handled above.
        if (slot < 0 || slot >= MarketGui.PER_PAGE) {
            return;
        }
        List<MarketItem> visible = visible(player, section);
        // The visible list is rebuilt on every click, so the index counts only items this player
        // may see. For example, slot 3 on page 1 picks visible item PER_PAGE + 3.
        int index = menu.page * MarketGui.PER_PAGE + slot;
        if (index >= visible.size()) {
            return;
        }
        MarketItem item = visible.get(index);
        // The season check comes before both buying and selling, so an out-of-season item can't be
        // traded either way.
        if (!plugin.pricing().inSeason(item)) {
            plugin.text().send(player, "out-of-season", "season", plugin.pricing().nextSeason(item));
            return;
        }

        // This is tested before isRightClick because SHIFT_RIGHT also counts as a right click.
        // When the option is off, a shift-right falls through to the normal sell menu. An
        // unsellable item is silently ignored here.
        if (click == ClickType.SHIFT_RIGHT && plugin.sellAllOnShiftRight()) {
            if (item.sellable()) {
                int all = plugin.gui().count(player, item.material);
                if (all <= 0) {
                    plugin.text().send(player, "not-enough-items");
                    return;
                }
                plugin.trades().sell(player, item, all);
                // The stall is reopened at the same page so prices and counts redraw after the
                // sale.
                plugin.gui().openStall(player, section, menu.page);
            }
            return;
        }
        if (click.isRightClick()) {
            if (!item.sellable()) {
                plugin.text().send(player, "cannot-sell");
                return;
            }
            if (plugin.gui().count(player, item.material) <= 0) {
                plugin.text().send(player, "not-enough-items");
                return;
            }
            plugin.gui().openTrade(player, item, false, 1);
            return;
        }
        if (click.isLeftClick()) {
            if (!item.buyable()) {
                plugin.text().send(player, "cannot-buy");
                return;
            }
            plugin.gui().openTrade(player, item, true, 1);
        }
    }

    // --- trade ----------------------------------------------------------

    private void onTrade(Player player, MenuHolder menu, int slot, Inventory inventory) {
        Catalog.Section section = plugin.catalog().section(menu.section);
        if (menu.item == null || section == null) {
            plugin.gui().openMain(player);
            return;
        }
        // The cap is recomputed on every click, so it follows money or items that changed while
        // the menu was open.
        int cap = menu.buying  // Buying is capped by what the purse holds, selling by what the bag holds.
                ? plugin.gui().maxAffordable(player, menu.item, section)
                : plugin.gui().count(player, menu.item.material);
        if (slot == 49) {
            plugin.gui().openStall(player, section, 0);
            return;
        }
        // For example, amount 5 with slot 10 gives -59, which the clamp below lifts to 1. Amount 5
        // with slot 16 and a cap of 20 gives 69, which is cut to 20.
        switch (slot) {
            case 10 -> menu.amount -= 64;
            case 11 -> menu.amount -= 8;
            case 12 -> menu.amount -= 1;
            case 14 -> menu.amount += 1;
            case 15 -> menu.amount += 8;
            case 16 -> menu.amount += 64;
            case 29 -> menu.amount = Math.max(1, cap);
            case 33 -> menu.amount = 1;
            case 31 -> {
                // The same clamp as below is applied before settling, since the stored amount may
                // exceed a cap that shrank. A cap of 0 still tries 1 unit.
                int amount = Math.max(1, Math.min(menu.amount, Math.max(1, cap)));
                boolean done = menu.buying
                        ? plugin.trades().buy(player, menu.item, amount)
                        : plugin.trades().sell(player, menu.item, amount);
                // A settled trade returns to page 0 of the stall. A failed one redraws the trade
                // menu so it shows the current cap.
                if (done) {
                    plugin.gui().openStall(player, section, 0);
                } else {
                    plugin.gui().drawTrade(inventory, menu, player, section);
                }
                return;
            }
            default -> {
                return;
            }
        }
        // A cap below 1 still leaves 1, so the menu always shows a positive amount.
        menu.amount = Math.max(1, Math.min(menu.amount, Math.max(1, cap)));
        plugin.gui().drawTrade(inventory, menu, player, section);
        // The click was cancelled, so the player's view is resent to clear anything the client
        // drew in the meantime.
        player.updateInventory();
    }

    // --- board ----------------------------------------------------------

    private void onBoard(Player player, int slot) {
        // The board's only action is slot 49, back to the main menu.
        if (slot == 49) {
            plugin.gui().openMain(player);
        }
    }

    // --- helpers --------------------------------------------------------

    private List<MarketItem> visible(Player player, Catalog.Section section) {
        List<MarketItem> out = new ArrayList<>();
        for (MarketItem item : section.items) {
            if (plugin.pricing().visible(player, section, item)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Keeps the sell chest's fixed slots locked and handles shift-clicks into its free slots. */
    private void onSellChestClick(InventoryClickEvent event, MenuHolder menu) {
        // Clicks that aren't cancelled here go ahead as normal, both in the free slots and in the
        // player's own inventory.
        int freeSlots = plugin.sellChestFreeSlots();
        Inventory top = event.getInventory();
        int slot = event.getRawSlot();
        // Raw slots below the chest's size are chest slots, and of those only 0 to freeSlots-1 are
        // free.
        if (slot >= freeSlots && slot < top.getSize()) {
            // The fixed slots past the free ones can't be taken or replaced.
            event.setCancelled(true);
            return;
        }
        // A normal shift-click could land in any chest slot, locked ones included. So it is
        // cancelled and placed by hand instead.
        if (slot >= top.getSize() && event.isShiftClick()) {
            // Shift-click from the player's bag into the chest: place it ourselves so it only
            // lands in the free slots.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) {
                return;
            }
            ItemStack left = place(top, freeSlots, clicked.clone());
            // Whatever did not fit goes back into the clicked slot; null empties it.
            event.setCurrentItem(left);
            if (event.getWhoClicked() instanceof Player pl) {
                pl.updateInventory();
            }
        }
    }

    /**
     * Pour an item into the free slots of the chest, first empty or matching stack onward, and
     * hand back what would not fit, or null when all of it was placed.
     */
    private static ItemStack place(Inventory chest, int freeSlots, ItemStack item) {
        // The loop stops once nothing is left to place or the free slots run out.
        for (int index = 0; index < freeSlots && item.getAmount() > 0; index++) {
            ItemStack slot = chest.getItem(index);
            // The first empty slot takes the whole remainder at once. For example, 40 items
            // against 50 of the same in slot 0 (max 64) pour 14 there, and slot 1, if empty, takes
            // the other 26.
            if (slot == null || slot.getType() == Material.AIR) {
                // A clone is stored so the chest never shares the stack object the caller keeps
                // working with.
                chest.setItem(index, item.clone());
                return null;
            }
            if (!slot.isSimilar(item)) {
                continue;
            }
            int room = slot.getMaxStackSize() - slot.getAmount();
            if (room <= 0) {
                continue;
            }
            int poured = Math.min(room, item.getAmount());
            slot.setAmount(slot.getAmount() + poured);
            // The grown stack is written back with setItem so the inventory records the new
            // amount.
            chest.setItem(index, slot);
            item.setAmount(item.getAmount() - poured);
        }
        return item.getAmount() > 0 ? item : null;
    }

    /**
     * A drag's raw slots can span both inventories. Slots in the player's own part never cancel
     * it.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        // Dragging is allowed only in the sell chest, and never over its fixed slots.
        if (holder.kind != MenuHolder.Kind.SELL_CHEST) {
            event.setCancelled(true);
            return;
        }
        int freeSlots = plugin.sellChestFreeSlots();
        for (int slot : event.getRawSlots()) {
            // One locked slot anywhere in the drag cancels the whole drag.
            if (slot >= freeSlots && slot < event.getInventory().getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Sells a sell chest's contents when it closes. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        if (holder.kind != MenuHolder.Kind.SELL_CHEST) {
            return;
        }
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        plugin.trades().sellChest(player, event.getInventory(), plugin.sellChestFreeSlots());
    }

    // --- posts ----------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once per hand, and only the main hand is handled, so one
        // right-click acts once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        EquipmentSlot hand = event.getHand();
        if (hand == null || hand != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        // With posts disabled, every block behaves normally, and even a pending placement waits.
        if (block == null || !plugin.postsEnabled()) {
            return;
        }
        Player player = event.getPlayer();

        // An admin is placing a post and has just named a stall: this click is the post.
        if (plugin.pendingPost(player) != null) {
            plugin.completePost(player, block);
            event.setCancelled(true);
            return;
        }

        String section = plugin.posts().sectionAt(block.getLocation());
        if (section == null) {
            return;
        }
        Catalog.Section stall = plugin.catalog().section(section);
        // A post whose stall has gone leaves the event uncancelled, so the block keeps its normal
        // use.
        if (stall == null) {
            return;
        }
        // Cancelling comes before the permission check, so a player who may not open the market
        // still can't use the post block itself.
        event.setCancelled(true);
        if (!plugin.mayOpen(player)) {
            return;
        }
        plugin.gui().openStall(player, stall, 0);
    }
}
