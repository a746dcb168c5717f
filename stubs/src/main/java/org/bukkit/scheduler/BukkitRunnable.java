// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable, BukkitTask {
	private long nextTick;
	private long period;
	private boolean cancelled;

	public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
		return runTaskTimer(plugin, delay, 0);
	}

	// A period of 0 runs the task once
	public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
		this.period = period;
		nextTick = plugin.getServer().schedule(this) + Math.max(1, delay);
		return this;
	}

	@Override
	public void cancel() {
		// Bukkit throws for a task that was never scheduled; this stub does not.
		cancelled = true;
	}

	// Runs the task if it is due at this tick; true once it is done
	public boolean tick(long tick) {
		if(!cancelled && tick >= nextTick) {
			run();
			nextTick = tick + period;
			if(period <= 0) cancelled = true;
		}
		return cancelled;
	}
}
