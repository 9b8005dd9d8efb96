// Stand-in for the Bukkit API of a 1.20.6 server: the registered event handlers. One registry
// serves every event type here; the PluginManager picks the handlers whose parameter fits.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {

    /**
     * All event types share this list, unlike Bukkit's per-event lists.
     */
    public static final List<Registration> REGISTERED = new CopyOnWriteArrayList<>();

    public static class Registration {
        public final Listener listener;
        public final Plugin plugin;
        public final Method method;
        public final EventHandler handler;

        public Registration(Listener listener, Plugin plugin, Method method, EventHandler handler) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
            this.handler = handler;
        }
    }

    public static void unregisterAll(Listener listener) {
        REGISTERED.removeIf(registration -> registration.listener == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        REGISTERED.removeIf(registration -> registration.plugin == plugin);
    }
}
