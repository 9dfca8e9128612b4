// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    /** Runs this on the server's next tick. */
    public void runTask(Plugin plugin) {
        Bukkit.getScheduler().runTask(plugin, this);
    }
}
