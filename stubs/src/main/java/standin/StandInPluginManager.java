// Stand-in server: the org.bukkit.plugin.PluginManager: the installed plug-ins and the event bus. Handlers are kept
// in the HandlerList of the event class they listen to; an event runs the handlers of its class and of its
// superclasses, by priority (LOWEST first, MONITOR last).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<HandlerList> usedLists = new LinkedHashSet<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    List<Plugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Calls onDisable (a JavaPlugin), then cancels the plug-in's tasks and removes its handlers. */
    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, which calls PluginDisableEvent when a plug-in is disabled, this stub
        // fires no event here.
        if (!plugin.isEnabled()) {
            return;
        }
        if (plugin instanceof JavaPlugin javaPlugin) {
            try {
                javaPlugin.setEnabled(false);
            } catch (Throwable t) {
                server.printError("Error occurred while disabling " + plugin.getName(), t);
            }
        } else if (plugin instanceof StandInPlugin standIn) {
            standIn.setEnabled(false);
        }
        server.scheduler().cancelTasks(plugin);
        synchronized (usedLists) {
            usedLists.forEach(list -> list.unregister(plugin));
        }
    }

    /** Registers every method of listener annotated @EventHandler that takes one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, here or in registerEvent; Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in registers a listener.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.print("ERROR [Server] " + plugin.getName() + " attempted to register an invalid EventHandler"
                        + " method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            register(parameters[0].asSubclass(Event.class), listener, handler.priority(), executor, plugin,
                    handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        register(event, listener, priority, executor, plugin, ignoreCancelled);
    }

    private void register(Class<? extends Event> eventClass, Listener listener, EventPriority priority,
                          EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        HandlerList list = registrationList(eventClass);
        EventExecutor forThisClass = (target, event) -> {
            if (eventClass.isInstance(event)) {
                executor.execute(target, event);
            }
        };
        list.register(new RegisteredListener(listener, forThisClass, priority, plugin, ignoreCancelled));
        synchronized (usedLists) {
            usedLists.add(list);
        }
    }

    /** The HandlerList of the event class, or of the nearest superclass that declares getHandlerList(). */
    private static HandlerList registrationList(Class<? extends Event> eventClass) {
        for (Class<?> c = eventClass; c != null && c != Event.class; c = c.getSuperclass()) {
            HandlerList list = declaredList(c);
            if (list != null) {
                return list;
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    private static HandlerList declaredList(Class<?> c) {
        try {
            Method method = c.getDeclaredMethod("getHandlerList");
            if (!Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
        }
    }

    /** Runs the handlers by priority; sync events only on the main thread, async ones off it; a throw prints a line. */
    @Override
    public void callEvent(Event event) {
        String name = event.getClass().getSimpleName();
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(name + " cannot be triggered asynchronously from primary server thread.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(name + " may only be triggered synchronously.");
        }
        // The handler lists declared by the event's superclasses are also collected, so a handler
        // registered for a superclass that has its own list runs for subclass events. Bukkit runs
        // only the listeners of event.getHandlers().
        Set<HandlerList> lists = new LinkedHashSet<>();
        lists.add(event.getHandlers());
        for (Class<?> c = event.getClass(); c != null && c != Event.class; c = c.getSuperclass()) {
            HandlerList list = declaredList(c);
            if (list != null) {
                lists.add(list);
            }
        }
        List<RegisteredListener> handlers = new ArrayList<>();
        lists.forEach(list -> handlers.addAll(Arrays.asList(list.getRegisteredListeners())));
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener handler : handlers) {
            try {
                handler.callEvent(event);
            } catch (EventException e) {
                // Bukkit logs the whole stack trace for a failing handler, but this stub prints
                // only one line through describe.
                server.printError("Could not pass event " + name + " to " + handler.getPlugin().getName(),
                        e.getCause() == null ? e : e.getCause());
            } catch (Throwable t) {
                server.printError("Could not pass event " + name + " to " + handler.getPlugin().getName(), t);
            }
        }
    }
}
