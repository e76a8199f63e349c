package relish.economy.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import relish.economy.RelishEconomy;

/**
 * Fetches the newest version text from update-checker.url once at start (off the main thread)
 * and tells admins on join when it is newer than the running version.
 */
public class UpdateChecker {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final RelishEconomy plugin;
    private final String currentVersion;
    private volatile String latestVersion;

    public UpdateChecker(RelishEconomy plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();

        String url = plugin.getConfig().getString("update-checker.url", "");
        if (!plugin.getConfig().getBoolean("check-for-updates", true) || url == null || url.isBlank()) {
            plugin.debug("Update check skipped (disabled or no update-checker.url)");
            return;
        }
        fetchLatestAsync(url.trim());
    }

    private void fetchLatestAsync(String url) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                String body = response.body() != null ? response.body().trim() : "";
                if (response.statusCode() != 200 || body.isEmpty()) {
                    plugin.debug("Update check: no version from " + url + " (HTTP " + response.statusCode() + ")");
                    return;
                }
                latestVersion = body;
                if (isNewer(body, currentVersion)) {
                    plugin.getLogger().info("A new version is available: " + body + " (running " + currentVersion + ")");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                plugin.debug("Update check failed: " + e.getMessage());
            }
        });
    }

    public boolean shouldNotify() {
        String latest = latestVersion;
        return latest != null && isNewer(latest, currentVersion);
    }

    public void sendUpdateNotification(Player player) {
        String latest = latestVersion;
        if (latest == null) {
            return;
        }
        plugin.getMessageUtil().send(player, "update.available", Map.of("current", currentVersion, "latest", latest));
    }

    /**
     * Compares dotted numeric versions ("1.10.2" &gt; "1.9"); a leading "v" and non-numeric suffixes are ignored.
     */
    private static boolean isNewer(String candidate, String current) {
        int[] a = parseVersion(candidate);
        int[] b = parseVersion(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        String v = version == null ? "" : version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        String[] parts = v.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
            try {
                numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        return numbers;
    }
}
