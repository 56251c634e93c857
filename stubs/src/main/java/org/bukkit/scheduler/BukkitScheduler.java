// Stand-in for Bukkit's scheduler, driven by the console's "tick": a task runs on the tick it is
// due, then again every period. Asynchronous tasks run on the same ticks, so runs are repeatable.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }

    public void runTaskTimer(Plugin plugin, java.util.function.Consumer<? super BukkitTask> task, long delay, long period) {
        BukkitTask[] self = new BukkitTask[1];
        self[0] = schedule(plugin, () -> task.accept(self[0]), delay, period);
    }

    public synchronized void cancelTasks(Plugin plugin) { tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel); }

    /** Runs n server ticks. A task that throws is reported and keeps its schedule, as on a server. */
    public void tick(long n, java.util.function.BiConsumer<BukkitTask, Throwable> onError) {
        for (long i = 0; i < n; i++) {
            currentTick++;
            List<BukkitTask> due;
            synchronized (this) {
                tasks.removeIf(t -> t.cancelled);
                due = tasks.stream().filter(t -> t.nextTick <= currentTick).toList();
            }
            for (BukkitTask t : due) {
                if (t.cancelled) continue;
                if (t.period > 0) t.nextTick = currentTick + t.period;
                else t.cancelled = true;
                try {
                    t.task.run();
                } catch (Throwable e) {
                    onError.accept(t, e);
                }
            }
        }
    }
}
