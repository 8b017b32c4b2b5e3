// Stand-in for the Paper/Bukkit API: the materials the plug-in, its menus and its catalogue name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0),
    // the catalogue's goods and icons
    WHEAT, WHEAT_SEEDS, CARROT, POTATO, BEETROOT, SWEET_BERRIES, PUMPKIN, MELON_SLICE, APPLE,
    SUGAR_CANE, EGG(16), COBBLESTONE, STONE, COAL, REDSTONE, IRON_INGOT, GOLD_INGOT, DIAMOND,
    EMERALD, OAK_LOG, BIRCH_LOG, SPRUCE_LOG, STICK, IRON_PICKAXE(1), DIAMOND_SWORD(1),
    // the menus
    CHEST, HOPPER, PLAYER_HEAD, ARROW, BARRIER, OAK_DOOR, GOLD_NUGGET, PAPER, BOOK, CLOCK,
    SUNFLOWER, NAME_TAG, WRITABLE_BOOK(1), OAK_SIGN(16),
    GRAY_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE;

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

    /** The material by name, any case, with or without the minecraft: prefix; null when none. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
