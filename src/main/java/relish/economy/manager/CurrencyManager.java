/*
 * Builds an in-memory registry of currencies from the "currencies" section of the plugin config,
 * and resolves any name, config key or alias to one lowercase canonical name. loadCurrencies
 * clears and refills all the state, so it must run before any lookup. Every lookup first goes
 * through currencyAliases, then uses the canonical name to index currencies and
 * currencySectionKeys. The section-key map lets callers find a currency's original config path
 * even when its "name" differs from its map key. With no section at all a built-in fallback
 * currency is used; if sections exist but none is enabled, the plugin is disabled and an exception
 * is thrown.
 */
package relish.economy.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

/**
 * Manages currencies and their configurations
 */
public class CurrencyManager {

    private final RelishEconomy plugin;
    /**
     * Keyed by lowercased canonical name; being a HashMap, its iteration order does not follow the
     * config.
     */
    private final Map<String, Currency> currencies;
    /**
     * Canonical name to original config map key with case kept, e.g. key "gold" with name "Coins"
     * stores "coins" -> "gold".
     */
    private final Map<String, String> currencySectionKeys;
    /**
     * Lowercased alias to lowercased canonical name; it also holds each currency's own name and
     * section key.
     */
    private final Map<String, String> currencyAliases;
    private Currency defaultCurrency;

    public CurrencyManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.currencies = new HashMap<>();
        this.currencySectionKeys = new HashMap<>();
        this.currencyAliases = new HashMap<>();
    }

    /**
     * Load all currencies from config.yml
     */
    public void loadCurrencies() {
        // All state is cleared first so a reload drops currencies and aliases that were removed
        // from the config.
        currencies.clear();
        currencySectionKeys.clear();
        currencyAliases.clear();
        defaultCurrency = null;

        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");
        if (currenciesSection == null) {
            plugin.getLogger().warning("No currencies defined in config.yml! Creating default currency.");
            createDefaultCurrency();
            return;
        }

        for (String key : currenciesSection.getKeys(false)) {
            ConfigurationSection currencySection = currenciesSection.getConfigurationSection(key);
            if (currencySection == null) {
                continue;
            }

            // Disabled currencies are skipped before any alias is registered, so none of their
            // identifiers resolve afterwards.
            if (!currencySection.getBoolean("enabled", true)) {
                plugin.getLogger().info("Currency disabled in config.yml: " + key);
                continue;
            }

            String name = currencySection.getString("name", key);
            String symbol = currencySection.getString("symbol", "$");
            String displayName = currencySection.getString("display-name", name);
            String color = currencySection.getString("color", "<white>");
            boolean isDefault = currencySection.getBoolean("default", false);
            double startingBalance = currencySection.getDouble("starting-balance", 0.0);
            boolean paymentsEnabled = currencySection.getBoolean("payments-enabled", true);
            String permission = currencySection.getString("permission", null);
            boolean decimalsEnabled = currencySection.getBoolean("decimals-enabled", true);

            Currency currency = new Currency(name, symbol, displayName, color, isDefault, startingBalance, paymentsEnabled, permission, decimalsEnabled);
            // Two sections whose names match case-insensitively collide here, and the later one
            // iterated replaces the earlier.
            currencies.put(name.toLowerCase(), currency);
            currencySectionKeys.put(name.toLowerCase(), key);

            // Alias collisions follow the same rule: the last registration wins, so one alias can
            // end up pointing to a different currency.
            registerCurrencyAlias(name, name);
            registerCurrencyAlias(key, name);
            for (String alias : currencySection.getStringList("aliases")) {
                registerCurrencyAlias(alias, name);
            }

            // If several sections set default: true, the last one iterated becomes the default.
            if (isDefault) {
                defaultCurrency = currency;
            }
        }

        if (currencies.isEmpty()) {
            plugin.getLogger().severe("No currencies are enabled. Enable at least one currency under 'currencies:' in config.yml.");
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            throw new IllegalStateException("No currencies enabled");
        }

        // The fallback is the first value in HashMap order, which is not necessarily the first
        // currency in config.yml.
        if (defaultCurrency == null && !currencies.isEmpty()) {
            defaultCurrency = currencies.values().iterator().next();
            plugin.getLogger().warning("No default currency set! Using first currency: " + defaultCurrency.getName());
        }

        plugin.debug("Loaded " + currencies.size() + " currency(ies)");
    }

    /**
     * Create default currency if none exist
     */
    private void createDefaultCurrency() {
        // Fallback currency: starts players at 100, allows payments and decimals, and has no
        // permission.
        Currency currency = new Currency("dollars", "$", "Dollars", "<green>", true, 100.0, true, null, true);

        currencies.put("dollars", currency);
        currencySectionKeys.put("dollars", "dollars");
        registerCurrencyAlias("dollars", "dollars");
        defaultCurrency = currency;
    }

    /**
     * Get a currency by name or alias
     */
    public Currency getCurrency(String name) {
        String canonical = getCanonicalCurrencyName(name);
        return canonical != null ? currencies.get(canonical) : null;
    }

    /**
     * Get the default currency
     */
    public Currency getDefaultCurrency() {
        return defaultCurrency;
    }

    /**
     * Get all currencies
     */
    public Collection<Currency> getAllCurrencies() {
        // Returns the map's live values view, so its contents change when loadCurrencies runs
        // again.
        return currencies.values();
    }

    /**
     * Check if a currency exists
     */
    public boolean currencyExists(String name) {
        return getCanonicalCurrencyName(name) != null;
    }

    /**
     * Get currency names
     */
    public List<String> getCurrencyNames() {
        // A copy of the lowercased canonical names, in no set order.
        return new ArrayList<>(currencies.keySet());
    }

    /**
     * Get the configured map key used to store this currency in config.yml.
     */
    public String getCurrencySectionKey(String currencyName) {
        String canonical = getCanonicalCurrencyName(currencyName);
        if (canonical == null) {
            return null;
        }
        return currencySectionKeys.get(canonical);
    }

    /**
     * Get the per-currency configuration path for this currency.
     */
    public String getCurrencyConfigPath(String currencyName) {
        String sectionKey = getCurrencySectionKey(currencyName);
        // E.g. "Coins", stored under key "gold", yields "currencies.gold".
        return sectionKey != null ? "currencies." + sectionKey : null;
    }

    /**
     * Get a currency's config section using the config map key.
     */
    public ConfigurationSection getCurrencyConfigSection(String currencyName) {
        String path = getCurrencyConfigPath(currencyName);
        return path != null ? plugin.getConfig().getConfigurationSection(path) : null;
    }

    /**
     * Resolve any supported currency identifier to the canonical currency name.
     */
    public String getCanonicalCurrencyName(String currencyName) {
        if (currencyName == null) {
            return null;
        }
        // Stored aliases and the query are both lowercased, so lookup ignores case; null or
        // unknown input gives null.
        return currencyAliases.get(currencyName.toLowerCase());
    }

    private void registerCurrencyAlias(String alias, String canonicalName) {
        if (alias == null || alias.isBlank() || canonicalName == null || canonicalName.isBlank()) {
            return;
        }
        currencyAliases.put(alias.toLowerCase(), canonicalName.toLowerCase());
    }
}
