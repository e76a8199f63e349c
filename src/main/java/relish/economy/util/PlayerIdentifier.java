/*
 * Converts player UUIDs to and from a string form with a "uuid:" prefix, and looks up names and
 * UUIDs through Bukkit's offline-player records. Parsing accepts either the prefixed form or a
 * bare UUID string and returns null when neither parses.
 */
package relish.economy.util;

import java.util.UUID;

import org.bukkit.Bukkit;

import relish.economy.RelishEconomy;

public class PlayerIdentifier {
    
    private final RelishEconomy plugin;
    
    public PlayerIdentifier(RelishEconomy plugin) {
        this.plugin = plugin;
    }
    
    public String getIdentifier(UUID uuid) {
        return "uuid:" + uuid.toString();
    }
    
    public UUID getUuidFromIdentifier(String identifier) {
        try {
            if (identifier.startsWith("uuid:")) {
                // The prefix is five characters, so "uuid:" followed by a UUID leaves just the
                // UUID text. The identifier must be non-null, since only IllegalArgumentException
                // is caught.
                return UUID.fromString(identifier.substring(5));
            }
            
            return UUID.fromString(identifier);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    public String getPlayerName(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid).getName();
    }
    
    public UUID getUuidByName(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }
}
