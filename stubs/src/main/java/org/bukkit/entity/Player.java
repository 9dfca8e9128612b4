// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    String getDisplayName();

    UUID getUniqueId();
}
