// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<Consumer<Event>> handlers = new ArrayList<>();

	// Each @EventHandler method gets the events of its one parameter's type
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for(Method method : listener.getClass().getMethods()) {
			if(!method.isAnnotationPresent(EventHandler.class)) continue;
			handlers.add(event -> {
				if(!method.getParameterTypes()[0].isInstance(event)) return;
				try {
					method.invoke(listener, event);
				} catch(ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}

	public void callEvent(Event event) {
		// Unlike Bukkit, handlers run in the order they were registered, with no priority and no
		// ignoreCancelled.
		for(Consumer<Event> handler : handlers) handler.accept(event);
	}
}
