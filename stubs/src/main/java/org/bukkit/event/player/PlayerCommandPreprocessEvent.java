// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A command line ("/...") a player typed; unless cancelled, the server runs its message. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player, message);
    }
}
