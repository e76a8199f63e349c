// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: the registry of expansions and the
// placeholder parse (only the members RelishEconomy and the stand-in console call).
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import standin.StandInServer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static StandInServer registryServer;

    private PlaceholderAPI() {
    }

    /** Called by PlaceholderExpansion.register(). */
    public static void registerExpansion(PlaceholderExpansion expansion) {
        expansions().put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /**
     * Replaces each %identifier_params% by the registered expansion's answer; placeholders of unknown
     * expansions, and those an expansion answers with null, stay as they are.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions().get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** The registry belongs to the running server: a new server starts with none. */
    private static synchronized Map<String, PlaceholderExpansion> expansions() {
        // The registry empties whenever StandInServer.get() changes, a reset PlaceholderAPI itself
        // does not have.
        if (registryServer != StandInServer.get()) {
            EXPANSIONS.clear();
            registryServer = StandInServer.get();
        }
        return EXPANSIONS;
    }
}
