// Stand-in for the Bukkit API (not served here): runs the plugins' repeating tasks as the server's ticks pass.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private record Task(JavaPlugin plugin, Runnable task, long first, long period) {
	}

	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private long current;

	/** The task runs after delay ticks, then every period ticks. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(plugin, task, current + Math.max(delay, 1), Math.max(period, 1)));
		return tasks.size();
	}

	/** Lets ticks pass (20 a second), running each task whose time comes. */
	public void tick(long ticks) {
		for (long i = 0; i < ticks; i++) {
			current++;
			for (Task t : tasks) {
				if (current < t.first || (current - t.first) % t.period != 0) {
					continue;
				}
				try {
					t.task.run();
				} catch (RuntimeException e) {
					t.plugin.getServer().print("Task of " + t.plugin.getName() + " failed: " + e);
				}
			}
		}
	}
}
