// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.event;

public abstract class Event {
	/**
	 * In Bukkit only Cancellable events carry this flag, not Event itself.
	 */
	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
