// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit.event;

public interface Listener {
}
