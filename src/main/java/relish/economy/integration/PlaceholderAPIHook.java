/*
 * Serves economy values to PlaceholderAPI under the identifier "relisheconomy": balances,
 * leaderboard entries, ranks, currency attributes, affordability checks, exchange rates and plugin
 * statistics. onRequest first looks in a cache keyed by player UUID and params, and returns an
 * entry younger than one second. Otherwise processPlaceholder splits off the first
 * underscore-separated word and dispatches to a handler. Handlers resolve the currency through
 * getCurrency, which falls back to the default currency, read balances from the account manager or
 * the leaderboard map from the cache manager, and format them through the shared number and colour
 * helpers. An asynchronous timer sweeps expired cache entries every minute, and
 * invalidatePlayerCache drops every entry for one player.
 */
package relish.economy.integration;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

public class PlaceholderAPIHook extends PlaceholderExpansion {

    private final RelishEconomy plugin;
    /**
     * Keys have the form "uuid:params", for example "uuid:balance_gold", and values are
     * CachedPlaceholder entries. The map is written by onRequest and pruned by the timer task,
     * which runs off the main server thread.
     */
    private final Map<String, CachedPlaceholder> cache;
    /**
     * The value is in milliseconds and is compared with a System.currentTimeMillis difference; an
     * entry counts as stale once it is strictly more than 1000 ms old.
     */
    private static final long CACHE_DURATION = 1000; // 1 second cache
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
    /**
     * Only these lowercase words act as format keywords in both option parsers; any other token is
     * taken as a currency name or ignored.
     */
    private static final Set<String> FORMAT_TYPES = Set.of("compact", "full", "raw");
    private static final Set<String> FORMAT_STYLES = Set.of("colored", "plain");

    /**
     * Each constructed instance schedules its own repeating cleanup task, so building the hook
     * twice sweeps the two caches separately.
     */
    public PlaceholderAPIHook(RelishEconomy plugin) {
        this.plugin = plugin;
        this.cache = new ConcurrentHashMap<>();

        // Clean up cache periodically
        startCacheCleanup();
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "relisheconomy";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // Keep expansion loaded
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // No player means no balance to look up, so an empty string is returned and nothing is
        // cached.
        if (player == null) {
            return "";
        }

        // Check cache first
        String cacheKey = player.getUniqueId() + ":" + params;
        CachedPlaceholder cached = cache.get(cacheKey);
        if (cached != null && !cached.isExpired()) {
            return cached.getValue();
        }

        // Unknown placeholders yield null. Null and empty results are never cached, so they are
        // computed again on every request, and null reaches PlaceholderAPI as "".
        String result = processPlaceholder(player, params);

        // Cache result if not empty
        if (result != null && !result.isEmpty()) {
            cache.put(cacheKey, new CachedPlaceholder(result));
        }

        return result != null ? result : "";
    }

    private String processPlaceholder(OfflinePlayer player, String params) {
        // Limit 2 keeps the remainder whole: "baltop_1_gold_balance" gives main word "baltop" and
        // argument "1_gold_balance", which the handler splits again itself.
        String[] parts = params.split("_", 2);
        String mainParam = parts[0].toLowerCase();

        return switch (mainParam) {
            case "balance" -> handleBalanceOrFormatted(player, parts.length > 1 ? parts[1] : null);
            case "formatted" -> handleFormattedBalance(player, parts.length > 1 ? parts[1] : null);
            case "baltop", "leaderboard", "top" -> handleBaltop(parts.length > 1 ? parts[1] : null);
            case "rank" -> handleRank(player, parts.length > 1 ? parts[1] : null);
            case "currency" -> handleCurrency(parts.length > 1 ? parts[1] : null);
            case "hasenough" -> handleHasEnough(player, parts.length > 1 ? parts[1] : null);
            case "exchangerate" -> handleExchangeRate(parts.length > 1 ? parts[1] : null);
            case "stats" -> handleStats(parts.length > 1 ? parts[1] : null);
            default -> null; // Return null for unknown placeholders
        };
    }

    /**
     * Lets "balance_formatted" and "balance_formatted_gold_full" reach the formatted handler. For
     * the second, the "formatted_" prefix is cut off to leave "gold_full". Any other argument is a
     * plain balance request.
     */
    private String handleBalanceOrFormatted(OfflinePlayer player, String param) {
        if (param != null) {
            if (param.equalsIgnoreCase("formatted")) {
                return handleFormattedBalance(player, null);
            }
            if (param.toLowerCase(Locale.ROOT).startsWith("formatted_")) {
                return handleFormattedBalance(player, param.substring("formatted_".length()));
            }
        }
        return handleBalance(player, param);
    }

    private String handleBalance(OfflinePlayer player, String currencyParam) {
        try {
            // The first token is the currency and the rest are scanned for format keywords.
            // "gold_full_plain" gives currency gold, type full, uncoloured. "gold_coins" has no
            // keyword, so options is null and the whole "gold_coins" is looked up as a currency
            // name below; an unknown name falls back to the default currency.
            if (currencyParam != null && currencyParam.contains("_")) {
                String[] tokens = currencyParam.split("_");
                if (tokens.length >= 2) {
                    FormattedOptions options = parseFormattedOptionsFromTokens(tokens, 1, tokens[0]);
                    if (options != null) {
                        Currency currency = getCurrency(options.currencyName);
                        if (currency == null) {
                            // getCurrency already falls back to the default currency, so this
                            // branch is reached only when no default exists.
                            return "0.00";
                        }
                        double balance = plugin.getAccountManager().getBalance(player.getUniqueId(), currency.getName());
                        return formatByOptions(currency, balance, options);
                    }
                }
            }

            Currency currency = getCurrency(currencyParam);
            if (currency == null) {
                return "0.00";
            }
            double balance = plugin.getAccountManager().getBalance(player.getUniqueId(), currency.getName());

            // Without format keywords the balance is printed bare, with no symbol or colour, for
            // example 1500.0 as "1500".
            return formatRawAmount(currency, balance);

        } catch (Exception e) {
            plugin.getLogger().warning("Error getting balance placeholder: " + e.getMessage());
            return "0.00";
        }
    }

    /**
     * The defaults come from parseFormattedOptions: compact and coloured with the currency symbol,
     * so 1500.0 becomes the symbol plus "1.5K" in the currency colour.
     */
    private String handleFormattedBalance(OfflinePlayer player, String currencyParam) {
        try {
            FormattedOptions options = parseFormattedOptions(currencyParam);
            Currency currency = getCurrency(options.currencyName);
            if (currency == null) {
                return "$0.00";
            }

            double balance = plugin.getAccountManager().getBalance(player.getUniqueId(), currency.getName());
            return formatByOptions(currency, balance, options);

        } catch (Exception e) {
            plugin.getLogger().warning("Error getting formatted balance placeholder: " + e.getMessage());
            return "$0.00";
        }
    }

    private String handleBaltop(String params) {
        if (params == null) {
            return "";
        }

        // Layout is position_currency_type_options. "3_gold_balance_full_plain" gives position 3,
        // currency gold, type balance, and options full and uncoloured read from index 3 onward.
        String[] parts = params.split("_");

        try {
            if (parts.length < 1) return "";

            int position = Integer.parseInt(parts[0]);
            String currencyName = parts.length > 1 ? parts[1] : null;
            // A missing type defaults to "name". An unrecognised type also ends in the name branch
            // at the bottom.
            String type = parts.length > 2 ? parts[2].toLowerCase(Locale.ROOT) : "name";

            Currency currency = getCurrency(currencyName);
            if (currency == null) {
                return "";
            }

            // The parser receives a null currency name, so it is filled in from the position-1
            // token to match the currency already resolved above.
            FormattedOptions balanceOptions = parseFormattedOptionsFromTokens(parts, 3, null);
            if (balanceOptions != null && balanceOptions.currencyName == null) {
                balanceOptions = new FormattedOptions(currencyName, balanceOptions.type, balanceOptions.colored);
            }

            // The map's key iteration order is treated as the ranking, so position n is the n-th
            // key.
            Map<UUID, Double> baltop = plugin.getCacheManager().getBaltop(currency.getName());
            // An empty leaderboard still gives a zero amount for the balance-style types. For raw
            // this is formatRawAmount(0.0), which prints "0" after the ".00" is stripped. Every
            // other type, including uuid and name, gives "".
            if (baltop == null || baltop.isEmpty()) {
                if (type.equals("balance") || type.equals("formatted")) {
                    if (balanceOptions == null) {
                        return formatCompactColored(currency, 0.0);
                    }
                    return formatByOptions(currency, 0.0, balanceOptions);
                }
                if (type.equals("raw")) {
                    return formatRawAmount(currency, 0.0);
                }
                if (type.equals("uuid")) {
                    return "";
                }
                return "";
            }

            // Positions below 1 or beyond the number of entries return the same fallbacks as an
            // empty leaderboard.
            if (position < 1 || position > baltop.size()) {
                if (type.equals("balance") || type.equals("formatted")) {
                    if (balanceOptions == null) {
                        return formatCompactColored(currency, 0.0);
                    }
                    return formatByOptions(currency, 0.0, balanceOptions);
                }
                if (type.equals("raw")) {
                    return formatRawAmount(currency, 0.0);
                }
                if (type.equals("uuid")) {
                    return "";
                }
                return "";
            }

            // skip(position - 1) turns the 1-based position into an offset, so position 1 takes
            // the first key.
            UUID playerId = baltop.keySet().stream()
                    .skip(position - 1)
                    .findFirst()
                    .orElse(null);

            if (playerId == null) {
                if (type.equals("balance") || type.equals("formatted")) {
                    if (balanceOptions == null) {
                        return formatCompactColored(currency, 0.0);
                    }
                    return formatByOptions(currency, 0.0, balanceOptions);
                }
                if (type.equals("raw")) {
                    return formatRawAmount(currency, 0.0);
                }
                if (type.equals("uuid")) {
                    return "";
                }
                return "";
            }

            if (type.equals("balance") || type.equals("formatted")) {
                Double balance = baltop.get(playerId);
                double value = balance != null ? balance : 0.0;
                if (balanceOptions == null) {
                    return formatCompactColored(currency, value);
                }
                return formatByOptions(currency, value, balanceOptions);
            }

            if (type.equals("raw")) {
                Double balance = baltop.get(playerId);
                // A missing balance returns the literal "0.00" here, not the stripped "0" that
                // formatRawAmount would give.
                return balance != null ? formatRawAmount(currency, balance) : "0.00";
            }

            if (type.equals("uuid")) {
                return playerId.toString();
            }

            // Default to player name
            return resolvePlayerDisplayName(playerId);

        } catch (NumberFormatException e) {
            return "";
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting baltop placeholder: " + e.getMessage());
            return "";
        }
    }

    /**
     * The rank is the player's 1-based place in the leaderboard map's iteration order. "N/A" means
     * no currency could be resolved, and "Unranked" means the map is empty or the player is not in
     * it.
     */
    private String handleRank(OfflinePlayer player, String currencyParam) {
        try {
            Currency currency = getCurrency(currencyParam);
            if (currency == null) {
                return "N/A";
            }

            Map<UUID, Double> baltop = plugin.getCacheManager().getBaltop(currency.getName());
            if (baltop == null || baltop.isEmpty()) {
                return "Unranked";
            }

            int rank = 1;
            for (UUID uuid : baltop.keySet()) {
                if (uuid.equals(player.getUniqueId())) {
                    return String.valueOf(rank);
                }
                rank++;
            }

            return "Unranked";

        } catch (Exception e) {
            plugin.getLogger().warning("Error getting rank placeholder: " + e.getMessage());
            return "N/A";
        }
    }

    private String handleCurrency(String param) {
        if (param == null) {
            Currency defaultCurrency = plugin.getCurrencyManager().getDefaultCurrency();
            return defaultCurrency != null ? defaultCurrency.getName() : "";
        }

        // "currency_gold_symbol" splits into currency "gold" and attribute "symbol". With limit 2,
        // an attribute containing underscores stays whole and then falls to the name default.
        String[] parts = param.split("_", 2);
        String currencyName = parts[0];
        String attribute = parts.length > 1 ? parts[1] : "name";

        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        // An unknown currency name falls back to the default currency, so "currency_nosuch_symbol"
        // prints the default currency's symbol.
        if (currency == null) {
            currency = plugin.getCurrencyManager().getDefaultCurrency();
        }

        if (currency == null) {
            return "";
        }

        return switch (attribute.toLowerCase()) {
            case "symbol" -> currency.getSymbol();
            case "display", "displayname" -> currency.getDisplayName();
            // Unlike the balance helpers, this format uses the default locale, so the decimal
            // separator can differ by server locale.
            case "starting", "startingbalance" -> String.format("%.2f", currency.getStartingBalance());
            case "default" -> currency.isDefault() ? "true" : "false";
            case "name" -> currency.getName();
            default -> currency.getName();
        };
    }

    private String handleHasEnough(OfflinePlayer player, String params) {
        if (params == null) {
            return "false";
        }

        // The amount comes first and limit 2 keeps the rest whole: "hasenough_250.5_gold" checks
        // whether the gold balance is at least 250.5.
        String[] parts = params.split("_", 2);

        try {
            double amount = Double.parseDouble(parts[0]);
            String currencyName = parts.length > 1 ? parts[1] : null;

            Currency currency = getCurrency(currencyName);
            if (currency == null) {
                return "false";
            }

            double balance = plugin.getAccountManager().getBalance(player.getUniqueId(), currency.getName());

            return balance >= amount ? "true" : "false";

        } catch (NumberFormatException e) {
            // A non-numeric amount gives "false" without logging.
            return "false";
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking hasenough placeholder: " + e.getMessage());
            return "false";
        }
    }

    private String handleExchangeRate(String params) {
        if (params == null) {
            return "0.00";
        }

        // "exchangerate_gold_silver" gives from "gold" and to "silver". A single name returns
        // "0.00", while a pair the exchange manager rejects returns "N/A".
        String[] parts = params.split("_", 2);
        if (parts.length < 2) {
            return "0.00";
        }

        String fromCurrency = parts[0];
        String toCurrency = parts[1];

        if (!plugin.getExchangeManager().canExchange(fromCurrency, toCurrency)) {
            return "N/A";
        }

        double rate = plugin.getExchangeManager().getExchangeRate(fromCurrency, toCurrency);
        // The rate is printed with four decimals in the default locale, so 0.5 prints as "0.5000".
        return String.format("%.4f", rate);
    }

    private String handleStats(String param) {
        if (param == null)
            return "";

        return switch (param.toLowerCase()) {
            case "currencies" -> String.valueOf(plugin.getCurrencyManager().getAllCurrencies().size());
            case "accounts" -> String.valueOf(plugin.getAccountManager().getLoadedAccountCount());
            case "dbtype" -> plugin.getConfig().getString("database.type", "unknown");
            case "dbhealthy" ->
                    plugin.getDbHealthCheck() != null && plugin.getDbHealthCheck().isHealthy() ? "true" : "false";
            default -> "";
        };
    }

    // Helper methods

    private Currency getCurrency(String name) {
        // A null or empty name, or an unknown one, resolves to the default currency. The result is
        // null only when there is no default currency.
        if (name == null || name.isEmpty()) {
            return plugin.getCurrencyManager().getDefaultCurrency();
        }
        Currency currency = plugin.getCurrencyManager().getCurrency(name);
        return currency != null ? currency : plugin.getCurrencyManager().getDefaultCurrency();
    }

    private String formatRawAmount(Currency currency, double amount) {
        // With decimals disabled the cast truncates toward zero: 12.9 gives "12" and -12.9 gives
        // "-12".
        if (currency != null && !currency.isDecimalsEnabled()) {
            return String.valueOf((long) amount);
        }

        // The US locale fixes the dot as separator so the ".00" check works. 5.0 gives "5", but
        // 5.5 keeps both digits as "5.50".
        String formatted = String.format(Locale.US, "%.2f", amount);
        if (formatted.endsWith(".00")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        }
        return formatted;
    }

    private String formatCompactColored(Currency currency, double amount) {
        if (currency == null) {
            return formatRawAmount(null, amount);
        }

        String compactNumber = formatCompactNumber(amount, currency.isDecimalsEnabled());
        // The colour prefix, symbol, number and closing reset tag are parsed by the plugin's
        // message utility. The result is then serialised with section-sign codes, since
        // PlaceholderAPI returns plain strings.
        String miniMessage = currency.getColor() + currency.getSymbol() + compactNumber + "<reset>";
        Component component = plugin.getMessageUtil().deserialize(miniMessage);
        return LEGACY_SERIALIZER.serialize(component);
    }

    private String formatByOptions(Currency currency, double amount, FormattedOptions options) {
        String numberPart;
        // Both parsers limit type to the FORMAT_TYPES words, so the default arm is reached only by
        // "compact" semantics in practice.
        switch (options.type) {
            case "raw" -> numberPart = formatRawAmount(currency, amount);
            case "full" -> numberPart = formatFullNumber(amount, currency.isDecimalsEnabled());
            case "compact" -> numberPart = formatCompactNumber(amount, currency.isDecimalsEnabled());
            default -> numberPart = formatCompactNumber(amount, currency.isDecimalsEnabled());
        }

        // The symbol is added only to coloured, non-raw output. Uncoloured output never carries a
        // symbol, and coloured raw output gets the colour but no symbol.
        String output = (options.colored && !"raw".equals(options.type))
                ? currency.getSymbol() + numberPart
                : numberPart;

        if (!options.colored) {
            return output;
        }

        String miniMessage = currency.getColor() + output + "<reset>";
        Component component = plugin.getMessageUtil().deserialize(miniMessage);
        return LEGACY_SERIALIZER.serialize(component);
    }

    private String formatFullNumber(double amount, boolean decimalsEnabled) {
        if (!decimalsEnabled) {
            // With decimals disabled the value is truncated and grouped: 1234567.9 gives
            // "1,234,567".
            return String.format(Locale.US, "%,d", (long) amount);
        }

        // 1234.0 gives "1,234" after stripping, while 1234.5 gives "1,234.50".
        String formatted = String.format(Locale.US, "%,.2f", amount);
        if (formatted.endsWith(".00")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        }
        return formatted;
    }

    private String formatCompactNumber(double amount, boolean decimalsEnabled) {
        double abs = Math.abs(amount);
        String suffix = "";
        double value = abs;

        // From where rounding to the shown digits reaches 1000 of the lower suffix
        if (abs >= (decimalsEnabled ? 999_995_000 : 999_500_000)) {
            value = abs / 1_000_000_000;
            suffix = "B";
        } else if (abs >= (decimalsEnabled ? 999_995 : 999_500)) {
            value = abs / 1_000_000;
            suffix = "M";
        } else if (abs >= 1_000) {
            value = abs / 1_000;
            suffix = "K";
        }

        String number;
        if (suffix.isEmpty()) {
            if (!decimalsEnabled) {
                // Below 1000 with decimals disabled, the cast truncates, so 999.9 shows as "999".
                number = String.format(Locale.US, "%d", (long) abs);
            } else if (abs == Math.floor(abs)) {
                number = String.format(Locale.US, "%.0f", abs);
            } else {
                number = String.format(Locale.US, "%.2f", abs);
                // The regex drops trailing zeros and a dangling dot: 12.50 gives "12.5", and
                // 0.001, which prints "0.00", gives "0".
                number = number.replaceAll("\\.?0+$", "");
            }
        } else {
            if (!decimalsEnabled) {
                number = String.format(Locale.US, "%.0f", value);
            } else {
                number = String.format(Locale.US, "%.2f", value);
                number = number.replaceAll("\\.?0+$", "");
            }
            number = number + suffix;
        }

        // Formatting works on the absolute value and the sign is put back here, so -1500 gives
        // "-1.5K".
        return amount < 0 ? "-" + number : number;
    }

    /**
     * Tokens may come in any order. The first non-keyword token becomes the currency, later
     * keywords override earlier ones, and further unknown tokens are ignored: "plain_gold_full"
     * gives gold, full, uncoloured.
     */
    private FormattedOptions parseFormattedOptions(String param) {
        String currencyName = null;
        String type = "compact";
        boolean colored = true;

        if (param == null || param.isBlank()) {
            return new FormattedOptions(currencyName, type, colored);
        }

        String[] tokens = param.split("_");
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            String normalized = token.toLowerCase(Locale.ROOT);
            if (FORMAT_TYPES.contains(normalized)) {
                type = normalized;
                continue;
            }
            if (FORMAT_STYLES.contains(normalized)) {
                colored = normalized.equals("colored");
                continue;
            }
            if (currencyName == null) {
                currencyName = token;
            }
        }

        return new FormattedOptions(currencyName, type, colored);
    }

    /**
     * Returns null when no token from startIndex on is a format keyword, which tells callers to
     * use their own default formatting. The currency name is whatever the caller passes, and
     * unknown tokens are skipped.
     */
    private FormattedOptions parseFormattedOptionsFromTokens(String[] tokens, int startIndex, String currencyName) {
        String type = "compact";
        boolean colored = true;
        boolean found = false;

        for (int i = startIndex; i < tokens.length; i++) {
            String token = tokens[i];
            if (token == null || token.isBlank()) {
                continue;
            }
            String normalized = token.toLowerCase(Locale.ROOT);
            if (FORMAT_TYPES.contains(normalized)) {
                type = normalized;
                found = true;
            } else if (FORMAT_STYLES.contains(normalized)) {
                colored = normalized.equals("colored");
                found = true;
            }
        }

        if (!found) {
            return null;
        }

        return new FormattedOptions(currencyName, type, colored);
    }

    /**
     * A null currencyName means the default currency, resolved later by getCurrency.
     */
    private static class FormattedOptions {
        private final String currencyName;
        private final String type;
        private final boolean colored;

        private FormattedOptions(String currencyName, String type, boolean colored) {
            this.currencyName = currencyName;
            this.type = type;
            this.colored = colored;
        }
    }

    /**
     * Lookups run from cheapest to broadest: the account manager's cached name, then an online
     * player, then the server's offline-player record. If all fail, the first eight characters of
     * the UUID are shown, the block before the first hyphen.
     */
    private String resolvePlayerDisplayName(UUID playerId) {
        // Try to get from AccountManager cache first
        String cached = plugin.getAccountManager().getCachedPlayerName(playerId);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }

        // Try online player
        Player onlinePlayer = plugin.getServer().getPlayer(playerId);
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }

        // Try offline player
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerId);
        if (offlinePlayer.getName() != null && !offlinePlayer.getName().isEmpty()) {
            return offlinePlayer.getName();
        }

        // Fall back to UUID substring
        return playerId.toString().substring(0, 8);
    }

    /**
     * This runs off the main server thread. onRequest already ignores stale entries, so the sweep
     * only limits how many expired entries stay in memory.
     */
    private void startCacheCleanup() {
        // Clean cache every minute
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin,
                () -> cache.entrySet().removeIf(entry -> entry.getValue().isExpired()),
                1200L, // Initial delay (60 seconds in ticks)
                1200L  // Period (60 seconds in ticks)
        );
    }

    // Public method to clear cache for a player
    public void invalidatePlayerCache(UUID playerId) {
        // The trailing colon matches the key format built in onRequest. Every placeholder variant
        // for the player is dropped, so the next request recomputes it.
        cache.keySet().removeIf(key -> key.startsWith(playerId.toString() + ":"));
    }

    // Inner class for cached placeholders
    private static class CachedPlaceholder {
        private final String value;
        private final long timestamp;

        public CachedPlaceholder(String value) {
            this.value = value;
            // The creation time is taken here, so the one-second lifetime counts from when the
            // result was computed.
            this.timestamp = System.currentTimeMillis();
        }

        public String getValue() {
            return value;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_DURATION;
        }
    }
}
