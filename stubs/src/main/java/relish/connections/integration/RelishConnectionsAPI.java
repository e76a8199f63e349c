// Stand-in for RelishConnections' relish.connections.integration.RelishConnectionsAPI: the Discord id each player
// authenticated with (RelishEconomy reaches it by reflection).
package relish.connections.integration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

public final class RelishConnectionsAPI {

    private static RelishConnectionsAPI instance;

    private final StandInServer server;
    private final Map<UUID, String> discordIds = new ConcurrentHashMap<>();

    private RelishConnectionsAPI(StandInServer server) {
        this.server = server;
    }

    /** The running server's API when the stand-in RelishConnections plug-in is installed, else null. */
    public static synchronized RelishConnectionsAPI getInstance() {
        StandInServer server = StandInServer.get();
        if (!server.isInstalled("RelishConnections")) {
            return null;
        }
        if (instance == null || instance.server != server) {
            instance = new RelishConnectionsAPI(server);
        }
        return instance;
    }

    /** The id of the player's last authentication, or null. */
    public String getDiscordId(UUID playerId) {
        return discordIds.get(playerId);
    }

    /** Called by the console's `auth` verb when the player authenticates. */
    public void authenticated(UUID playerId, String discordId) {
        discordIds.put(playerId, discordId);
    }
}
