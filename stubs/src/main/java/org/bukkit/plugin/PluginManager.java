// Stand-in for Bukkit's PluginManager: plug-ins by name, and events handed to every registered
// handler whose parameter accepts them, in priority order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled, EventExecutor executor) { }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && !jp.isEnabled()) jp.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            jp.setEnabled(false);
            synchronized (handlers) { handlers.removeIf(h -> h.plugin() == plugin); }
            server.getScheduler().cancelTasks(plugin);
        }
    }

    /** As Bukkit does: each @EventHandler method taking one Event subtype; any other signature is refused with a log line. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or package-private handler is never
        // called; Bukkit also scans declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.print("[log]", "SEVERE [" + plugin.getName() + "] " + plugin.getName()
                        + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            register(new Handler(plugin, listener, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(),
                    (l, e) -> m.invoke(l, e)));
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        register(new Handler(plugin, listener, event, priority, ignoreCancelled, executor));
    }

    private void register(Handler h) {
        synchronized (handlers) { handlers.add(h); }
    }

    public void callEvent(Event event) {
        List<Handler> matching;
        synchronized (handlers) {
            // Any handler whose type is a supertype of the event matches; Bukkit instead
            // dispatches through the handler list of one event class.
            matching = new ArrayList<>(handlers.stream().filter(h -> h.type().isInstance(event)).toList());
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Throwable t) {
                // Logs only the cause's text; Bukkit logs the full stack trace.
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                server.print("[log]", "SEVERE Could not pass event " + event.getEventName() + " to " + h.plugin().getName() + ": " + cause);
            }
        }
    }
}
