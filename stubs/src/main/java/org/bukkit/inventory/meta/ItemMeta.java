// Stand-in for the Paper/Bukkit API: an item's name, lore and enchantments.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {

    Component displayName();

    void displayName(Component name);

    boolean hasDisplayName();

    List<Component> lore();

    void lore(List<Component> lore);

    boolean hasEnchants();
}
