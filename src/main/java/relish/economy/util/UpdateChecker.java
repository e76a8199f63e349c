/*
 * The constructor reads the running version and, unless check-for-updates is false or
 * update-checker.url is blank, fetches that URL once on an async task. It keeps the trimmed body
 * of a 200 response in the volatile latestVersion. shouldNotify compares that value with the
 * running version numerically, part by part, and sendUpdateNotification fills both into the
 * update.available message. Until the fetch succeeds, latestVersion is null and shouldNotify
 * returns false.
 */
package relish.economy.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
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
        if (!plugin.getConfig().getBoolean("check-for-updates", true) || url.isBlank()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
                HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                        .send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200 && !response.body().isBlank()) {
                    // The whole body is taken as the version text; a blank body or a non-200
                    // status leaves latestVersion null.
                    latestVersion = response.body().trim();
                }
            } catch (Exception e) {
                // Failures are logged only through the debug logger, and no notification will
                // appear.
                plugin.debug("Update check failed: " + e);
            }
        });
    }

    public boolean shouldNotify() {
        // Read once into a local so the null check and the comparison use the same value.
        String latest = latestVersion;
        return latest != null && isNewer(latest, currentVersion);
    }

    public void sendUpdateNotification(Player player) {
        // Call this only after shouldNotify returns true: Map.of rejects a null latestVersion with
        // an exception.
        plugin.getMessageUtil().send(player, "update.available", Map.of("current", currentVersion, "latest", latestVersion));
    }

    /** Compares dotted version numbers ("1.10.2" is newer than "1.9"); a non-numeric suffix is ignored. */
    private static boolean isNewer(String candidate, String current) {
        int[] a = parseVersion(candidate);
        int[] b = parseVersion(current);
        // Missing parts count as 0. For "1.10" against "1.9", 1 equals 1 and then 10 beats 9, so
        // it is newer; "1.2" against "1.2.0" is equal, so it is not newer.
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
        return Arrays.stream(version.split("\\.")).mapToInt(part -> {
            // Drops everything from the first non-digit, so "2-SNAPSHOT" gives 2 and "rc1" gives
            // 0.
            String digits = part.replaceAll("\\D.*", "");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }).toArray();
    }
}
