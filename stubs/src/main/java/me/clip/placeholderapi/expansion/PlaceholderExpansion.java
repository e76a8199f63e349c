// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: an expansion answers
// %identifier_params% placeholders once registered (only the members RelishEconomy overrides and calls).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

import standin.StandInServer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The placeholder's value, or null when the expansion does not know it. */
    public abstract String onRequest(OfflinePlayer player, String params);

    /**
     * Adds the expansion to PlaceholderAPI's registry, replacing one with the same identifier. False when the
     * PlaceholderAPI plug-in is not installed or the expansion cannot register.
     */
    public boolean register() {
        if (!StandInServer.get().isInstalled("PlaceholderAPI") || !canRegister()) {
            return false;
        }
        PlaceholderAPI.registerExpansion(this);
        return true;
    }
}
