// Stand-in for the Paper/Bukkit API interface org.bukkit.OfflinePlayer (only the members RelishEconomy and the
// stand-ins call): a player the server may or may not have seen.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null for a player the server has never seen, looked up by id. */
    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();
}
