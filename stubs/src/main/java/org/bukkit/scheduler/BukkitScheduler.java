// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server thread, counted in ticks (20 a second); each call returns the task id. */
public interface BukkitScheduler
{
    /** Runs the task on the next tick. */
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task);

    /** Runs the task after delay ticks (at least one). */
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

    /** Runs the task after delay ticks, then every period ticks (each at least one). */
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
}
