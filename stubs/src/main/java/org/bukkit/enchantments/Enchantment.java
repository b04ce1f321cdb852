/*
 * Stand-in for the Paper API's Enchantment: the enchantments that the addon and its config.yml
 * name.
 */
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS, UNBREAKING
}
