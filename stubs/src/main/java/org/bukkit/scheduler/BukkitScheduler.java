// Stand-in for the Bukkit server API (see README.md): only the members the plugin and the server call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks, 20 a second. */
public class BukkitScheduler {

    private static class Task {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the tick delay ticks from now, then every period ticks (at least one). */
    public void scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, Math.max(period, 1)));
    }

    /** Runs the task once, on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(new Task(task, currentTick, 0));
    }

    /** One tick: runs each task that is due. A task scheduled during the tick waits for the next. */
    public void tick() {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                task.runnable.run();
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        currentTick++;
    }
}
