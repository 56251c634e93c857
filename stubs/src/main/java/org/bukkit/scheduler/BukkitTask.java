// Stand-in for Bukkit's BukkitTask: a task the scheduler runs on its ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitTask is an interface; this concrete class lacks isCancelled and isSync.
 */
public class BukkitTask {
    private static int nextId = 1;

    final int id = nextId++;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public void cancel() { cancelled = true; }
}
