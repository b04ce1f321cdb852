/*
 * Stand-in for the Paper API's NamespacedKey: "namespace:key", the namespace "minecraft" when left
 * out.
 */
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /** null, wenn der Text kein gueltiger Schluessel ist. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        return namespace.matches("[a-z0-9._-]+") && key.matches("[a-z0-9._/-]+")
                ? new NamespacedKey(namespace, key) : null;
    }
}
