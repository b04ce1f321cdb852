/*
 * Stand-in for the Paper API's Registry: looks up the stand-in enchantments by their key.
 */
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {
    Registry<Enchantment> ENCHANTMENT = key -> {
        for (Enchantment enchantment : Enchantment.values()) {
            if (key.namespace().equals("minecraft") && enchantment.name().equalsIgnoreCase(key.key())) {
                return enchantment;
            }
        }
        return null;
    };

    T get(NamespacedKey key);
}
