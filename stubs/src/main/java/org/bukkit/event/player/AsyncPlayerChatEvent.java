// Stand-in for the Paper/Bukkit API class org.bukkit.event.player.AsyncPlayerChatEvent (only the members
// RelishEconomy and the stand-ins call). Fired off the main thread by the console's chat verb; unless it is
// cancelled, the server prints the chat line.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String message;
    private boolean cancelled;

    /** players: who would receive the line; the stand-in prints chat once on the console, so it is not kept. */
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
