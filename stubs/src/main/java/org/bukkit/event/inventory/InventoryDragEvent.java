// Stand-in for the Paper/Bukkit API: items dragged over several slots of an open menu.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends CancellableEvent {

    private final Inventory inventory;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(Inventory inventory, Set<Integer> rawSlots) {
        this.inventory = inventory;
        this.rawSlots = rawSlots;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
