// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A chat line a player typed; unless cancelled, the server broadcasts its message. */
public class AsyncPlayerChatEvent extends PlayerEvent {

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player, message);
    }
}
