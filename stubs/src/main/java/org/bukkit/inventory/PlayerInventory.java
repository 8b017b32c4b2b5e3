// Stand-in for the Paper/Bukkit API: a player's bag.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    /** The 36 storage slots; index = slot. */
    ItemStack[] getStorageContents();

    ItemStack getItemInMainHand();
}
