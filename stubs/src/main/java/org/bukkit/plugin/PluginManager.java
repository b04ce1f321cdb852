/*
 * Stand-in for the Paper API's PluginManager.
 */
package org.bukkit.plugin;

public interface PluginManager {
    /** null, wenn kein Plugin dieses Namens geladen ist. */
    Plugin getPlugin(String name);
}
