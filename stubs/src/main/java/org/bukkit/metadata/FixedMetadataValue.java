/*
 * Stand-in for the Paper API's FixedMetadataValue: a metadata value and the plugin that owns it.
 */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin owningPlugin, Object value) {
}
