/*
 * Reads license.key and license.server from the config and, when both are set, posts the key as
 * JSON to the server's /validate path on an async task. applyResponse then sets the volatile
 * licensed flag, which canUseFeature and checkFeatureAccess read. The flag starts false and stays
 * false on blank settings, any exception, a non-200 status or a body without "valid":true. A
 * success schedules a physical-currency reload on the main thread.
 */
package relish.economy.manager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import relish.economy.RelishEconomy;
import relish.economy.api.EconomyApiServer;

/**
 * Gates the premium features (shop, transaction logs, physical currency) behind a licence key
 * that the licence server at license.server must confirm. Without a confirmed key they stay locked.
 */
public class LicenseManager {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * Allows any whitespace around the colon, and \b rejects longer words such as "trueish". The
     * body is not parsed as JSON, so a match anywhere in the text counts.
     */
    private static final Pattern VALID_TRUE = Pattern.compile("\"valid\"\\s*:\\s*true\\b");

    private final RelishEconomy plugin;
    /**
     * Written by the async check and read on the main thread, hence volatile.
     */
    private volatile boolean licensed;

    public LicenseManager(RelishEconomy plugin) {
        this.plugin = plugin;

        String key = plugin.getConfig().getString("license.key", "");
        String server = plugin.getConfig().getString("license.server", "");
        if (key.isBlank() || server.isBlank()) {
            plugin.getLogger().info("No license key or license server configured: premium features are locked");
            return;
        }
        String body = "{\"key\":" + EconomyApiServer.jsonString(key) + ",\"product\":\"RelishEconomy\"}";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/validate"))
                        .timeout(TIMEOUT)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                // The client's connect timeout and the request timeout are both 5 seconds, so an
                // unreachable server cannot hold the task open for long.
                HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                        .send(request, HttpResponse.BodyHandlers.ofString());
                applyResponse(response.statusCode(), response.body());
            } catch (Exception e) {
                // Every failure lands here, including a server value that URI.create rejects, and
                // licensed stays false.
                plugin.getLogger().warning("License check failed (" + e + "): premium features are locked");
            }
        });
    }

    /** Takes the licence server's answer: licensed only on HTTP 200 with "valid":true. */
    public void applyResponse(int status, String body) {
        // For example, status 200 with {"valid": true} gives true, while 200 with "valid":false,
        // or 403 with "valid":true, gives false.
        licensed = status == 200 && VALID_TRUE.matcher(body).find();
        if (licensed) {
            plugin.getLogger().info("License validated: premium features enabled");
            // When called from the check this runs on the async thread, so the reload is handed
            // back to the main thread with runTask.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getPhysicalCurrencyManager().reload());
        } else {
            plugin.getLogger().warning("License key not accepted by the license server (HTTP " + status + "): premium features are locked");
        }
    }

    public boolean canUseFeature(String feature) {
        // The feature name is not consulted: the single flag unlocks every feature at once.
        return licensed;
    }

    /** Like canUseFeature, but tells the player when the feature is locked. */
    public boolean checkFeatureAccess(Player player, String feature) {
        if (canUseFeature(feature)) {
            return true;
        }
        // Underscores become spaces in the shown name, so physical_currency is shown as "physical
        // currency".
        plugin.getMessageUtil().send(player, "license.feature-locked", Map.of("feature", feature.replace('_', ' ')));
        return false;
    }
}
