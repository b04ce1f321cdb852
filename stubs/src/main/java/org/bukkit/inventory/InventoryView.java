/*
 * Stand-in for the Paper API's InventoryView: the opened inventory above the player's own.
 */
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
