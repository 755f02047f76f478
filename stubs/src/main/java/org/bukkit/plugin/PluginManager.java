// Stand-in of Bukkit's PluginManager: the server's plug-ins and their event listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public Collection<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, whereas Bukkit also registers the listener class's
        // own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
        plugin.setEnabled(true);
    }

    /** Calls onDisable and drops the plug-in's listeners and tasks; it stays known by name. */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.setEnabled(false);
            handlers.removeIf(handler -> handler.plugin() == plugin);
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }

    /**
     * Hands the event to every listener method that takes its type, lowest priority first, skipping those
     * that ignore cancelled events once it is cancelled.
     */
    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            boolean skipped = handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled();
            if (handler.method().getParameterTypes()[0].isInstance(event) && !skipped) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A handler that throws here stops the dispatch and the exception reaches the
                    // caller, whereas Bukkit logs it and goes on to the next handler.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin().getDescription().getName(), e);
                }
            }
        }
    }
}
