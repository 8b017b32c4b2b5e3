// Stand-in for the Paper/Bukkit API: the meta of an item that wears down.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    boolean hasDamage();

    void setDamage(int damage);
}
