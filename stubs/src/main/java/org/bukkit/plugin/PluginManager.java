// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the enabled plug-ins and the event handlers they registered.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    /** One @EventHandler method of a registered listener. */
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Host side: the server adds a plug-in as it loads it. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** Host side: a disabled plug-in is gone, with its handlers. */
    public void removePlugin(Plugin plugin) {
        plugins.remove(plugin.getName());
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public Collection<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    /** Registers each public method marked @EventHandler whose one parameter is an Event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
    }

    /**
     * Runs every handler whose parameter type accepts the event, lowest priority first. Once a
     * cancellable event is cancelled, handlers with ignoreCancelled are skipped.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info().priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
