/*
 * Stand-in for the Paper API's ItemFlag.
 */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
