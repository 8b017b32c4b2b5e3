// Stand-in for the Paper/Bukkit API: the one item meta kind, holding name, lore, enchantment, damage and head owner.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Any material's meta passes a SkullMeta check here, unlike Bukkit, where only head and skull
 * items get one.
 */
public final class Meta implements SkullMeta, Damageable, Cloneable {

    private Component name;
    private List<Component> lore;
    private boolean enchanted;
    private int damage;
    private OfflinePlayer owner;

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component name) {
        this.name = name;
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants() {
        return enchanted;
    }

    /** The stand-in has no enchantment kinds: an item is enchanted or not. */
    public void setEnchanted(boolean enchanted) {
        this.enchanted = enchanted;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    public boolean isEmpty() {
        return name == null && lore == null && !enchanted && damage == 0 && owner == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Meta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && enchanted == m.enchanted && damage == m.damage
                && Objects.equals(owner == null ? null : owner.getUniqueId(), m.owner == null ? null : m.owner.getUniqueId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, enchanted, damage);
    }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
