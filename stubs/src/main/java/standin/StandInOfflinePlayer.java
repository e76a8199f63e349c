// Stand-in server: an org.bukkit.OfflinePlayer the server has never seen (players that joined are StandInPlayer).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

final class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID id;
    private final String name;

    StandInOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPlayedBefore() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
