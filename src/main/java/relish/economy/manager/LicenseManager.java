package relish.economy.manager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

    private static final String PRODUCT = "RelishEconomy";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final Pattern VALID_TRUE = Pattern.compile("\"valid\"\\s*:\\s*true\\b");

    private final RelishEconomy plugin;
    private volatile boolean licensed = false;

    public LicenseManager(RelishEconomy plugin) {
        this.plugin = plugin;

        String key = plugin.getConfig().getString("license.key", "");
        String server = plugin.getConfig().getString("license.server", "");
        if (key == null || key.isBlank() || server == null || server.isBlank()) {
            plugin.getLogger().info("No license key or license server configured: premium features are locked");
            return;
        }
        validateAsync(key.trim(), server.trim());
    }

    private void validateAsync(String key, String server) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
            String body = "{\"key\":" + EconomyApiServer.jsonString(key)
                    + ",\"product\":" + EconomyApiServer.jsonString(PRODUCT) + "}";
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/validate"))
                        .timeout(TIMEOUT)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                applyResponse(response.statusCode(), response.body());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                licensed = false;
                plugin.getLogger().warning("License check interrupted: premium features are locked");
            } catch (Exception e) {
                licensed = false;
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                plugin.getLogger().warning("License check failed (" + reason + "): premium features are locked");
            }
        });
    }

    /**
     * Takes the licence server's answer: licensed only on HTTP 200 with "valid":true.
     */
    public void applyResponse(int status, String body) {
        boolean valid = status == 200 && body != null && VALID_TRUE.matcher(body).find();
        licensed = valid;
        if (valid) {
            plugin.getLogger().info("License validated: premium features enabled");
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getPhysicalCurrencyManager().reload());
        } else {
            plugin.getLogger().warning("License key not accepted by the license server (HTTP " + status + "): premium features are locked");
        }
    }

    public boolean canUseFeature(String feature) {
        return licensed;
    }

    /**
     * Like canUseFeature, but tells the player when the feature is locked.
     */
    public boolean checkFeatureAccess(Player player, String feature) {
        if (canUseFeature(feature)) {
            return true;
        }
        plugin.getMessageUtil().send(player, "license.feature-locked", Map.of("feature", feature.replace('_', ' ')));
        return false;
    }
}
