// Stand-in for the Paper/Bukkit API: the materials the plug-in, its menus and its catalogue name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0),
    // the catalogue's goods and icons
    WHEAT, CARROT, POTATO, SWEET_BERRIES, PUMPKIN, APPLE, COBBLESTONE, STONE, COAL, REDSTONE,
    IRON_INGOT, GOLD_INGOT, DIAMOND, OAK_LOG, BIRCH_LOG, SPRUCE_LOG, STICK, IRON_PICKAXE(1),
    DIAMOND_SWORD(1),
    // the menus
    CHEST, HOPPER, PLAYER_HEAD, ARROW, BARRIER, OAK_DOOR, EMERALD, PAPER, WRITABLE_BOOK(1),
    GRAY_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    private final int maxStack;

    Material() {
        this(64);
    }

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The material by name, any case, after a lower-case minecraft: prefix; null when none. */
    public static Material matchMaterial(String name) {
        String key = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        key = key.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
