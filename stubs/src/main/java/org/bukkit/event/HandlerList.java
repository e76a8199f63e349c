// Stand-in for the Paper/Bukkit API class org.bukkit.event.HandlerList: the handlers registered for one event
// class, kept in priority order (LOWEST first, MONITOR last). Each event class holds one in a static field.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> byPriority = new EnumMap<>(EventPriority.class);

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        byPriority.computeIfAbsent(listener.getPriority(), p -> new ArrayList<>()).add(listener);
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> listeners : byPriority.values()) {
            listeners.removeIf(listener -> listener.getPlugin() == plugin);
        }
    }

    /** The handlers in the order they run: by priority, then in the order they were registered. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> all = new ArrayList<>();
        for (List<RegisteredListener> listeners : byPriority.values()) {
            all.addAll(listeners);
        }
        return all.toArray(new RegisteredListener[0]);
    }

    /** Empties every handler list (the server does this when it stops, so the next server starts clean). */
    public static void unregisterAll() {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                synchronized (list) {
                    list.byPriority.clear();
                }
            }
        }
    }
}
