// Stand-in for the plugin-statistics client (see README.md): the statistics service can't be
// reached here, so nothing is collected or sent anywhere.
package me.zenrevio.ct;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

    public Metrics(Plugin plugin) throws IOException {
    }

    public void start() {
    }
}
