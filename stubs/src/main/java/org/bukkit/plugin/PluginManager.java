// Stand-in for the Bukkit API (not served here): registers the plugins' event handlers and delivers events to them.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private record Handler(JavaPlugin plugin, Listener listener, Method method) {
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<>();

	/** Registers each @EventHandler method of the listener that takes exactly one event; warns of the others. */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (!method.isAnnotationPresent(EventHandler.class)) {
				continue;
			}
			if (method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
				handlers.add(new Handler(plugin, listener, method));
			} else {
				plugin.getLogger().warning("Not registered, an event handler takes one event: " + method);
			}
		}
	}

	/** Hands the event to every handler of its class or a superclass; a handler's exception is printed and delivery goes on. */
	public void callEvent(Event event) {
		for (Handler handler : handlers) {
			if (!handler.method.getParameterTypes()[0].isInstance(event)) {
				continue;
			}
			try {
				handler.method.invoke(handler.listener, event);
			} catch (ReflectiveOperationException e) {
				handler.plugin.getServer().print("Could not pass event " + event.getClass().getSimpleName() + " to "
						+ handler.plugin.getName() + ": " + (e.getCause() == null ? e : e.getCause()));
			}
		}
	}
}
