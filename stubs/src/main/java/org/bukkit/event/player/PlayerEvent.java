// Stand-in for the Bukkit server API (see README.md): only the members the plugin and the server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** What a player typed, which a listener may change or cancel before the server acts on it. */
public abstract class PlayerEvent {

    private final Player player;
    private String message;
    private boolean cancelled;

    protected PlayerEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
