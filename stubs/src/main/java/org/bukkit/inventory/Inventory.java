/*
 * Stand-in for the Paper API's Inventory: numbered slots that hold item stacks. addItem fills
 * similar stacks up to their stack size, then empty slots, and returns what did not fit.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        // A shorter array leaves the later slots unchanged and a longer one is cut off, while
        // Paper clears those slots and throws on a longer array.
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }

    /** Legt die Stapel ab; zurueck kommt, was nicht passte, nach dem Index des Arguments. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            int max = items[i].getMaxStackSize();
            for (ItemStack slot : slots) {
                if (amount > 0 && items[i].isSimilar(slot) && slot.getAmount() < max) {
                    int moved = Math.min(amount, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = items[i].clone();
                    slots[s].setAmount(Math.min(amount, max));
                    amount -= slots[s].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }
}
