/*
 * Loads a player's economy account once they are ready and clears their per-player state when they
 * leave. The constructor decides once whether loading waits for an outside authentication event.
 * That happens only if the config flag is on (it defaults to true) and the RelishConnections
 * plugin is enabled; the event class is then looked up by name and a handler is registered for it
 * reflectively. Otherwise the account is loaded on join. Join always marks the player online
 * first, and quit marks them offline, unloads the account and clears shop and sell GUI state.
 * Loading only logs its outcome, through the future returned by the account manager.
 */
package relish.economy.listener;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import relish.economy.RelishEconomy;

public class PlayerListener implements Listener {
    
    private final RelishEconomy plugin;
    /**
     * Set only in the constructor. When true, onPlayerJoin skips loading and the reflectively
     * registered authentication handler loads the account instead.
     */
    private boolean useRelishConnections;
    
    public PlayerListener(RelishEconomy plugin) {
        this.plugin = plugin;
        
        // A missing key counts as true, so the integration is tried whenever the other plugin is
        // enabled.
        boolean waitForAuth = plugin.getConfig().getBoolean("database.integration.wait-for-auth", true);
        boolean hasRelishConnections = Bukkit.getPluginManager().isPluginEnabled("RelishConnections");
        
        if (waitForAuth && hasRelishConnections) {
            try {
                // The class is looked up by name, so this listener has no compile-time dependency
                // on the other plugin; a missing class lands in the ClassNotFoundException branch
                // below.
                Class<?> eventClass = Class.forName("relish.connections.event.PlayerAuthenticatedEvent");
                registerAuthEventHandler(eventClass);
                
                // Assigned only after registration returns normally, so any failure leaves loading
                // on the join path.
                useRelishConnections = true;
                plugin.getLogger().info("RelishConnections integration enabled - waiting for authentication before loading accounts");
            } catch (ClassNotFoundException e) {
                plugin.getLogger().warning("RelishConnections found but PlayerAuthenticatedEvent not available - falling back to standard join handling");
                useRelishConnections = false;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to register RelishConnections integration: " + e.getMessage());
                useRelishConnections = false;
            }
        } else {
            useRelishConnections = false;
        }
    }
    
    @SuppressWarnings("unchecked")
    private void registerAuthEventHandler(Class<?> eventClass) {
        Class<? extends Event> castedEventClass = (Class<? extends Event>) eventClass;
        
        // Registered with an executor lambda rather than an @EventHandler method, because the
        // event type is known only at runtime. MONITOR runs it after other handlers, and the final
        // true skips cancelled events.
        Bukkit.getPluginManager().registerEvent(
            castedEventClass,
            this,
            EventPriority.MONITOR,
            (listener, event) -> {
                // The listener passed back by the plugin manager is this instance; the pattern
                // check recovers its type so the private handler can be called.
                if (listener instanceof PlayerListener pl) {
                    pl.handleAuthEvent(event);
                }
            },
            plugin,
            true
        );
    }
    
    /**
     * Reads the player and Discord id by reflection. Missing methods or invocation failures are
     * logged as warnings and never propagate. If getPlayer does not return a Player, nothing is
     * loaded.
     */
    private void handleAuthEvent(Event event) {
        try {
            Method getPlayerMethod = event.getClass().getMethod("getPlayer");
            Method getDiscordIdMethod = event.getClass().getMethod("getDiscordId");
            
            Object playerObj = getPlayerMethod.invoke(event);
            Object discordIdObj = getDiscordIdMethod.invoke(event);
            
            if (playerObj instanceof Player player) {
                // A null id stays null rather than becoming the string "null".
                String discordId = discordIdObj != null ? discordIdObj.toString() : null;
                
                loadPlayerAccount(player.getUniqueId(), player.getName(), discordId);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to handle PlayerAuthenticatedEvent: " + e.getMessage());
        }
    }
    
    /**
     * LOWEST runs before handlers at higher priorities, so the online flag is already set when
     * they see the join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Mark player as online immediately
        plugin.getAccountManager().setPlayerOnline(event.getPlayer().getUniqueId(), true);
        
        // With the integration active, the account is loaded later by handleAuthEvent.
        if (!useRelishConnections) {
            loadPlayerAccount(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        }
        
        if (event.getPlayer().hasPermission("relish.economy.admin") && 
            plugin.getConfig().getBoolean("check-for-updates", true)) {
            
            // Runs 60 ticks after join, about three seconds at 20 ticks per second. The update
            // checker is re-read at that point because it may be null.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (plugin.getUpdateChecker() != null && plugin.getUpdateChecker().shouldNotify()) {
                    plugin.getUpdateChecker().sendUpdateNotification(event.getPlayer());
                }
            }, 60L);
        }
    }
    
    /**
     * MONITOR runs after other quit handlers. Marking the player offline comes before unloading
     * their account.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Mark player as offline
        plugin.getAccountManager().setPlayerOnline(event.getPlayer().getUniqueId(), false);
        
        // Unload account
        plugin.getAccountManager().unloadAccount(event.getPlayer().getUniqueId());
        
        // Either GUI may be absent, so each cleanup is guarded by a null check.
        if (plugin.getShopGUI() != null) {
            plugin.getShopGUI().handleClose(event.getPlayer());
        }
        
        if (plugin.getSellGUI() != null) {
            plugin.getSellGUI().clearSession(event.getPlayer());
        }
    }
    
    /**
     * Refreshes the stored name and logs a debug line only for a non-null account; a null account
     * does nothing. Any exception is logged as severe and swallowed by returning null.
     */
    private void loadPlayerAccount(java.util.UUID uuid, String playerName) {
        plugin.getAccountManager().getAccount(uuid).thenAccept(account -> {
            if (account != null) {
                plugin.getAccountManager().updatePlayerName(uuid, playerName);
                
                String discordId = account.getDiscordId();
                // The Discord suffix comes from the loaded account and is shown only when it is
                // non-null and non-empty.
                plugin.debug("Loaded account for player: " + playerName + 
                    (discordId != null && !discordId.isEmpty() ? " (discord: " + discordId + ")" : ""));
            }
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Failed to load account for " + playerName + ": " + ex.getMessage());
            return null;
        });
    }
    
    private void loadPlayerAccount(java.util.UUID uuid, String playerName, String discordId) {
        loadPlayerAccount(uuid, playerName);
    }
}
