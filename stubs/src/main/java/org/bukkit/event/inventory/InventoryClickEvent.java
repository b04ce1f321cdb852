/*
 * Stand-in for the Paper API's InventoryClickEvent.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final Inventory clicked;
    private final int rawSlot;

    /**
     * Clicked inventory is passed in; Paper derives it from rawSlot.
     */
    public InventoryClickEvent(InventoryView view, HumanEntity who, Inventory clicked, int rawSlot) {
        super(view, who);
        this.clicked = clicked;
        this.rawSlot = rawSlot;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
