// Stand-in for the Bukkit API of a 1.20.6 server: runs tasks on the server's main thread, on its
// ticks (20 a second), or on other threads for the asynchronous ones.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Only these run and cancel methods are declared, where Bukkit's scheduler has many more, such as
 * isQueued.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
