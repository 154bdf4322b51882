// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/** Counts server ticks and runs the tasks that are due on each, in the order they were scheduled. */
public class StandInScheduler implements BukkitScheduler
{
    private static final class Task
    {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;

        Task(int id, Plugin plugin, Runnable runnable, long due, long period)
        {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task)
    {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay)
    {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period)
    {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private synchronized int schedule(Plugin plugin, Runnable runnable, long delay, long period)
    {
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task.id;
    }

    /** The number of ticks run so far. */
    public synchronized long getCurrentTick()
    {
        return currentTick;
    }

    /** The number of tasks waiting (repeating ones included). */
    public synchronized int getPendingTasks()
    {
        return tasks.size();
    }

    /** Advances one tick and runs the tasks due on it; repeating tasks are scheduled again. */
    public void tick()
    {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) {due.add(task);}
            }
            due.sort((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
            for (Task task : due) {
                if (task.period > 0) {task.due = currentTick + task.period;} else {tasks.remove(task);}
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (Throwable thrown) {
                System.out.println("[WARNING] Task #" + task.id + " of " + task.plugin.getName() + " threw an exception");
                thrown.printStackTrace(System.out);
            }
        }
    }

    /** Runs n ticks. */
    public void tick(int n)
    {
        for (int i = 0; i < n; i++) {tick();}
    }
}
