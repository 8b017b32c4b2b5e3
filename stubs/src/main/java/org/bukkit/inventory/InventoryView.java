// Stand-in for the Paper/Bukkit API: what a player has open.
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();
}
