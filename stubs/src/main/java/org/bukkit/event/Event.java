// Stand-in for the Paper/Bukkit API class org.bukkit.event.Event (only the members RelishEconomy and the stand-ins call).
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    /** A synchronous event: fired on the main thread. */
    public Event() {
        this(false);
    }

    /** An event fired off the main thread when async is true (chat). */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** The list of handlers registered for this event's class. */
    public abstract HandlerList getHandlers();

    /** What an event's outcome is set to (inventory clicks and drags use DENY). */
    public enum Result {
        DENY,
        DEFAULT
    }
}
