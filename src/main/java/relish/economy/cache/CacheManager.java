/*
 * Keeps three in-memory Caffeine caches, each capped in size, expiring entries a fixed time after
 * they are written and recording hit statistics. They hold leaderboard maps of UUID to balance
 * under a caller-chosen key, circulation totals per currency, and exchange rates per string key.
 * Callers read with a get method, which gives null on a miss, compute the value themselves and
 * store it back. The invalidate methods drop entries so the next read misses.
 */
package relish.economy.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

public class CacheManager {

    private final Cache<String, Map<UUID, Double>> baltopCache;
    private final Cache<String, Double> circulationCache;
    private final Cache<String, Double> exchangeRateCache;
    /**
     * Holds the clamped duration, not the expiry applied to the leaderboard cache, which is 60
     * seconds longer.
     */
    private final long baltopCacheDurationSeconds;

    public CacheManager(long baltopCacheDurationSeconds) {
        // Clamp cache duration: min 1 second, max 3600 seconds (1 hour)
        long clampedBaltopSeconds = Math.max(1L, Math.min(3600L, baltopCacheDurationSeconds));
        this.baltopCacheDurationSeconds = clampedBaltopSeconds;
        // Safeguard: never expire a cache shorter than 60 seconds
        long baltopExpireSeconds = Math.max(60L, clampedBaltopSeconds + 60L);

        // Because the clamped value is at least 1, entries live clamped + 60 seconds. An argument
        // of 300 gives 360, 0 gives 61, and 5000 is clamped to 3600 and gives 3660.
        this.baltopCache = Caffeine.newBuilder()
                .maximumSize(200L)
                .expireAfterWrite(baltopExpireSeconds, TimeUnit.SECONDS)
                .recordStats()
                .build();

        this.circulationCache = Caffeine.newBuilder()
                .maximumSize(500L)
                .expireAfterWrite(10L, TimeUnit.MINUTES)
                .recordStats()
                .build();

        this.exchangeRateCache = Caffeine.newBuilder()
                .maximumSize(1000L)
                .expireAfterWrite(30L, TimeUnit.MINUTES)
                .recordStats()
                .build();
    }

    // No-args constructor uses a default baltop cache duration of 300 seconds
    public CacheManager() {
        this(300L);
    }

    public long getBaltopCacheDurationSeconds() {
        return baltopCacheDurationSeconds;
    }


    public Map<UUID, Double> getBaltop(String cacheKey) {
        return baltopCache.getIfPresent(cacheKey);
    }

    public void cacheBaltop(String cacheKey, Map<UUID, Double> baltop) {
        baltopCache.put(cacheKey, baltop);
    }

    public void invalidateBaltop(String cacheKey) {
        baltopCache.invalidate(cacheKey);
    }

    public void invalidateAllBaltop() {
        baltopCache.invalidateAll();
    }


    /**
     * Gives null when the currency has no entry or its entry is past the 10-minute expiry, so
     * callers must treat null as a miss and not as zero.
     */
    public Double getCirculation(String currency) {
        return circulationCache.getIfPresent(currency);
    }

    public void cacheCirculation(String currency, Double amount) {
        circulationCache.put(currency, amount);
    }

    public void invalidateCirculation(String currency) {
        circulationCache.invalidate(currency);
    }

    public void invalidateAllCirculation() {
        circulationCache.invalidateAll();
    }


    /**
     * Exchange-rate entries have no single-key invalidate here; they leave through the 30-minute
     * expiry, size eviction or invalidateAll.
     */
    public Double getExchangeRate(String key) {
        return exchangeRateCache.getIfPresent(key);
    }

    public void cacheExchangeRate(String key, Double rate) {
        exchangeRateCache.put(key, rate);
    }


    public void invalidateAll() {
        baltopCache.invalidateAll();
        circulationCache.invalidateAll();
        exchangeRateCache.invalidateAll();
    }

    public void clearAll() {
        invalidateAll();
    }


    /**
     * Caffeine gives an estimate, which can briefly count entries that have expired or been
     * evicted but not yet cleaned up.
     */
    public long getBaltopCacheSize() {
        return baltopCache.estimatedSize();
    }


    public CacheStats getBaltopCacheStats() {
        return baltopCache.stats();
    }

    public CacheStats getCirculationCacheStats() {
        return circulationCache.stats();
    }

    public String getDetailedStats() {
        CacheStats baltopStats = baltopCache.stats();
        CacheStats circulationStats = circulationCache.stats();

        // The limits 200 and 500 are typed into the text and must change along with maximumSize
        // above. hitRate is a fraction, so 0.75 prints as 75.00%.
        return String.format(
                "<gray>Cache Statistics:\n" +
                        "  <dark_gray>• <gray>Account Cache: <white>Managed in AccountManager\n" +
                        "<gray>Baltop Cache:\n" +
                        "  <dark_gray>• <gray>Size: <white>%d <dark_gray>/ <white>200\n" +
                        "  <dark_gray>• <gray>Hit Rate: <white>%.2f%%\n" +
                        "<gray>Circulation Cache:\n" +
                        "  <dark_gray>• <gray>Size: <white>%d <dark_gray>/ <white>500\n" +
                        "  <dark_gray>• <gray>Hit Rate: <white>%.2f%%",

                baltopCache.estimatedSize(),
                baltopStats.hitRate() * 100,
                circulationCache.estimatedSize(),
                circulationStats.hitRate() * 100
        );
    }
}
