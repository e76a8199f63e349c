// Stand-in for RelishConnections' relish.connections.event.PlayerAuthenticatedEvent: a player logged in through
// Discord (RelishEconomy's PlayerListener listens for it by reflection).
package relish.connections.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerAuthenticatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String discordId;

    public PlayerAuthenticatedEvent(Player player, String discordId) {
        this.player = player;
        this.discordId = discordId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getDiscordId() {
        return discordId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
