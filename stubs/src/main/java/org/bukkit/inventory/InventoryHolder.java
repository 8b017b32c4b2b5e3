// Stand-in for the Paper/Bukkit API: who an inventory belongs to.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
