package dorsavik.lichdenmarket;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * The InventoryHolder we key every click on. An inventory that isn't ours is never touched.
 */
final class MenuHolder implements InventoryHolder {

    enum Kind { MAIN, STALL, TRADE, BOARD, SELL_CHEST }

    final Kind kind;
    /** Section the player is deep in, when there is one. */
    final String section;
    /** Zero-based stall page. */
    final int page;
    /** The item being traded, null outside TRADE. */
    final MarketItem item;
    /** True when the open trade is a buy, false when it is a sell. */
    final boolean buying;
    /**
     * The only mutable field: the trade menu's chosen amount, starting at 1.
     */
    int amount = 1;

    private Inventory inventory;

    MenuHolder(Kind kind, String section, int page, MarketItem item, boolean buying) {

        this.kind = kind;

        this.section = section;

        this.page = page;

        this.item = item;

        this.buying = buying;
    }

    /**
     * getInventory returns null until this runs.
     */
    void attach(Inventory inventory) {

        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {

        return inventory;
    }
}
