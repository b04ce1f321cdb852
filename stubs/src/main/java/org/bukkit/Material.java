/*
 * Stand-in for the Paper API's Material: the materials that the addon and its config.yml name,
 * with their stack sizes, plus STONE and WATER (a block that is no item).
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    BARRIER, BREAD, CAKE(1), CHEST, COAL, COOKED_BEEF, COOKIE, DIAMOND, DIAMOND_SWORD(1), EMERALD,
    ENDER_CHEST, EXPERIENCE_BOTTLE, GOLD_INGOT, GOLDEN_APPLE, GRAY_STAINED_GLASS_PANE, IRON_INGOT,
    NETHER_STAR, NETHERITE_INGOT, SHULKER_BOX(1), STONE, TORCH, WATER(0);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    /** Gross-/Kleinschreibung egal, "minecraft:" davor erlaubt; null, wenn unbekannt. */
    public static Material matchMaterial(String name) {
        String wanted = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(wanted)) return material;
        }
        return null;
    }

    /** Ein Block ohne Item-Form (WATER) hat keine Stapelgroesse. */
    public boolean isItem() {
        return maxStackSize > 0;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
