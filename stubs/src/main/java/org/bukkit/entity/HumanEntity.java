/*
 * Stand-in for the Paper API's HumanEntity: who clicks in an inventory.
 */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity {
    /** Die 36 Speicherplaetze des Spielers. */
    Inventory getInventory();

    void openInventory(Inventory inventory);
}
