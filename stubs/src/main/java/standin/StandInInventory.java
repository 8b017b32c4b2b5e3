// Stand-in for the Paper/Bukkit API: a chest menu, the crafting grid or a player's 36-slot bag.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInInventory implements PlayerInventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    /** The stack in the slot itself, so changes to it show in the inventory; null when empty. */
    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            // Similar stacks are topped up first, then empty slots take full stacks.
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    ItemStack here = slots[slot];
                    if (pass == 0 && here != null && here.isSimilar(items[i])) {
                        int moved = Math.min(amount, here.getMaxStackSize() - here.getAmount());
                        here.setAmount(here.getAmount() + Math.max(0, moved));
                        amount -= Math.max(0, moved);
                    } else if (pass == 1 && here == null) {
                        ItemStack put = items[i].clone();
                        put.setAmount(Math.min(amount, put.getMaxStackSize()));
                        slots[slot] = put;
                        amount -= put.getAmount();
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, Math.min(36, slots.length));
    }

    /** The first hotbar slot is the one in hand. */
    @Override
    public ItemStack getItemInMainHand() {
        return slots[0];
    }
}
