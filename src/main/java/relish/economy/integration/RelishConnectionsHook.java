/*
 * Looks up a player's Discord ID through the RelishConnections plugin using reflection only, so
 * this plugin has no compile-time dependency on it. The constructor hooks once: if that plugin is
 * enabled, it calls the static getInstance on its API class, and on failure it stores the plugin
 * object itself. getDiscordId then tries getDiscordId(UUID) on the stored object. If no such
 * method exists, it tries getDiscordId(Player) for online players and then
 * getPlayerData(UUID).getDiscordId(). Failures return null and are logged at debug level.
 */
package relish.economy.integration;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import relish.economy.RelishEconomy;

public class RelishConnectionsHook {

    private final RelishEconomy plugin;
    /**
     * Set to true only when an object has been stored in relishConnectionsAPI.
     */
    private boolean enabled;
    /**
     * Holds either the API instance or the Plugin object itself, so methods are looked up on its
     * runtime class.
     */
    private Object relishConnectionsAPI;

    public RelishConnectionsHook(RelishEconomy plugin) {
        this.plugin = plugin;
        this.enabled = false;
        
        hookIntoRelishConnections();
    }

    private void hookIntoRelishConnections() {
        if (!Bukkit.getPluginManager().isPluginEnabled("RelishConnections")) {
            plugin.debug("RelishConnections not found - discord_id integration disabled");
            return;
        }

        try {
            Class<?> apiClass = Class.forName("relish.connections.integration.RelishConnectionsAPI");
            Method getInstanceMethod = apiClass.getMethod("getInstance");
            relishConnectionsAPI = getInstanceMethod.invoke(null);
            
            // A null instance leaves the hook disabled and does not trigger the fallback.
            if (relishConnectionsAPI != null) {
                enabled = true;
                plugin.getLogger().info("RelishConnections API integration enabled");
            }
        } catch (ClassNotFoundException e) {
            plugin.debug("RelishConnections API class not found - trying alternative method");
            tryAlternativeHook();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to hook into RelishConnections API: " + e.getMessage());
            tryAlternativeHook();
        }
    }

    private void tryAlternativeHook() {
        try {
            Plugin relishConnections = Bukkit.getPluginManager()
                    .getPlugin("RelishConnections");
            
            if (relishConnections != null) {
                // The plugin's main class must then expose the lookup methods itself, or every
                // later call takes the alternative path.
                this.relishConnectionsAPI = relishConnections;
                enabled = true;
                plugin.getLogger().info("RelishConnections plugin hook enabled (fallback method)");
            }
        } catch (Exception e) {
            plugin.debug("Failed alternative RelishConnections hook: " + e.getMessage());
        }
    }

    public String getDiscordId(UUID playerId) {
        if (!enabled || relishConnectionsAPI == null) {
            return null;
        }

        try {
            // The method is looked up again on every call, and getMethod finds only public
            // methods.
            Method getDiscordIdMethod = relishConnectionsAPI.getClass()
                    .getMethod("getDiscordId", UUID.class);
            
            Object result = getDiscordIdMethod.invoke(relishConnectionsAPI, playerId);
            
            // toString turns any returned type into a string, so a numeric ID comes back as its
            // digits.
            return result != null ? result.toString() : null;
        } catch (NoSuchMethodException e) {
            plugin.debug("getDiscordId(UUID) method not found, trying alternative methods");
            return tryAlternativeGetDiscordId(playerId);
        } catch (Exception e) {
            plugin.debug("Failed to get discord_id for " + playerId + ": " + e.getMessage());
            return null;
        }
    }

    private String tryAlternativeGetDiscordId(UUID playerId) {
        try {
            // The Player overload can only be tried for online players. Offline players go
            // straight to the player-data route.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                Method getDiscordIdMethod = relishConnectionsAPI.getClass()
                        .getMethod("getDiscordId", Player.class);
                Object result = getDiscordIdMethod.invoke(relishConnectionsAPI, player);
                return result != null ? result.toString() : null;
            }
        } catch (Exception e) {
            plugin.debug("Alternative getDiscordId method failed: " + e.getMessage());
        }

        try {
            Method getPlayerDataMethod = relishConnectionsAPI.getClass()
                    .getMethod("getPlayerData", UUID.class);
            Object playerData = getPlayerDataMethod.invoke(relishConnectionsAPI, playerId);
            
            // A player with no data record has no Discord ID, so the lookup ends with null.
            if (playerData == null) {
                return null;
            }
            
            Method getDiscordMethod = playerData.getClass().getMethod("getDiscordId");
            Object result = getDiscordMethod.invoke(playerData);
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            plugin.debug("getPlayerData method failed: " + e.getMessage());
        }

        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasDiscordId(UUID playerId) {
        String discordId = getDiscordId(playerId);
        // An empty string counts as having no ID, so only a non-empty result returns true.
        return discordId != null && !discordId.isEmpty();
    }
}
