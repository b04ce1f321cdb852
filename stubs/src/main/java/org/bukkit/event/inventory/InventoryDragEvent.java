/*
 * Stand-in for the Paper API's InventoryDragEvent.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    /**
     * Unlike Paper, holds no slots.
     */
    public InventoryDragEvent(InventoryView view, HumanEntity who) {
        super(view, who);
    }
}
