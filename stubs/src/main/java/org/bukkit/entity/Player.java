/*
 * Stand-in for the Paper API's Player, also an adventure Audience. The stand-in server implements
 * it.
 */
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, Audience {
    boolean isOnline();

    void setMetadata(String key, FixedMetadataValue value);

    void removeMetadata(String key, Plugin owningPlugin);
}
