/*
 * Converts balances between currencies using the per-currency "exchange-rates" tables in the
 * config. loadExchangeRates, which runs in the constructor, builds a nested map from canonical
 * source to canonical target to rate, skipping any pair where either side has exchange turned off.
 * It relies on CurrencyManager for the enabled checks, so currencies must already be loaded.
 * exchange checks the pair, sanitizes the amount and checks the balance, then converts through
 * calculateExchange. It takes off the configured percentage fee, floors the result for whole-unit
 * currencies, and moves the funds through AccountManager. Names are normalized through
 * CurrencyManager aliases, with a plain lowercase fallback.
 */
package relish.economy.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

/**
 * Manages currency exchange
 */
public class ExchangeManager {

    private final RelishEconomy plugin;
    /**
     * Source canonical name to (target canonical name to multiplier applied to the source amount).
     */
    private final Map<String, Map<String, Double>> exchangeRates;

    public ExchangeManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.exchangeRates = new HashMap<>();
        loadExchangeRates();
    }

    /**
     * Load exchange rates from config.yml
     */
    public void loadExchangeRates() {
        exchangeRates.clear();

        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");
        if (currenciesSection == null) {
            plugin.debug("No currencies section found in config.yml");
            return;
        }

        // First pass: maps each section key and each name to the lowercased name, so a rate table
        // may name its target either way.
        Map<String, String> currencyAliasToName = new HashMap<>();
        for (String currencyKey : currenciesSection.getKeys(false)) {
            ConfigurationSection currencySection = currenciesSection.getConfigurationSection(currencyKey);
            if (currencySection == null) {
                continue;
            }

            String canonical = currencySection.getString("name", currencyKey).toLowerCase();
            currencyAliasToName.put(currencyKey.toLowerCase(), canonical);
            currencyAliasToName.put(canonical, canonical);
        }

        for (String currencyKey : currenciesSection.getKeys(false)) {
            ConfigurationSection currencySection = currenciesSection.getConfigurationSection(currencyKey);
            if (currencySection == null) {
                continue;
            }

            String fromCurrency = currencySection.getString("name", currencyKey).toLowerCase();
            // isCurrencyExchangeEnabled is false for a currency CurrencyManager did not register,
            // such as a disabled one, so such sources add no rates.
            if (!isCurrencyExchangeEnabled(fromCurrency)) {
                continue;
            }

            ConfigurationSection rates = currencySection.getConfigurationSection("exchange-rates");
            if (rates == null) {
                continue;
            }

            Map<String, Double> currencyRates = new HashMap<>();
            for (String toCurrency : rates.getKeys(false)) {
                // Bukkit returns 0.0 for a non-numeric value; calculateExchange later refuses such
                // a rate because of its rate <= 0 check.
                double rate = rates.getDouble(toCurrency);
                String canonicalTarget = currencyAliasToName.getOrDefault(toCurrency.toLowerCase(), toCurrency.toLowerCase());
                // Also applies CurrencyManager's alias list, which the first-pass map does not
                // cover.
                canonicalTarget = normalizeCurrency(canonicalTarget);
                if (!isCurrencyExchangeEnabled(canonicalTarget)) {
                    continue;
                }
                currencyRates.put(canonicalTarget, rate);
            }

            // Sources left with no usable target are left out, so canExchange reports false for
            // them.
            if (!currencyRates.isEmpty()) {
                exchangeRates.put(fromCurrency.toLowerCase(), currencyRates);
            }
        }

        plugin.debug("Loaded exchange rates for " + exchangeRates.size() + " currency source(s)");
    }

    /**
     * Check if a currency exchange is possible
     */
    public boolean canExchange(String fromCurrency, String toCurrency) {
        // E.g. "Gold" resolves through aliases to its canonical name, and an unknown "XYZ" becomes
        // "xyz".
        fromCurrency = normalizeCurrency(fromCurrency);
        toCurrency = normalizeCurrency(toCurrency);

        if (fromCurrency == null || toCurrency == null) {
            return false;
        }

        Map<String, Double> rates = exchangeRates.get(fromCurrency);
        return rates != null && rates.containsKey(toCurrency);
    }

    /**
     * Get exchange rate for currency pair
     */
    public double getExchangeRate(String fromCurrency, String toCurrency) {
        fromCurrency = normalizeCurrency(fromCurrency);
        toCurrency = normalizeCurrency(toCurrency);

        if (fromCurrency == null || toCurrency == null) {
            return 0.0;
        }

        Map<String, Double> rates = exchangeRates.get(fromCurrency);
        if (rates == null) return 0.0;

        // 0.0 stands for "no rate", and calculateExchange treats it as invalid.
        return rates.getOrDefault(toCurrency, 0.0);
    }

    /**
     * Calculate exchange amount
     */
    public double calculateExchange(double amount, String fromCurrency, String toCurrency) {
        // Same-currency conversion is always a 1:1 operation and should work
        // even when no explicit exchange rate is configured.
        if (fromCurrency.equalsIgnoreCase(toCurrency)) {
            return amount;
        }

        double rate = getExchangeRate(fromCurrency, toCurrency);

        if (rate <= 0 || !plugin.getSafetyManager().isValidExchangeRate(rate)) {
            plugin.getLogger().warning("Invalid exchange rate: " + rate);
            return 0.0;
        }

        // E.g. 50 at rate 2.5 gives 125.
        return plugin.getSafetyManager().calculateSafeMultiplication(amount, rate);
    }

    /**
     * Perform currency exchange
     */
    public boolean exchange(UUID playerId, String fromCurrency, String toCurrency, double amount) {
        // A pair only passes with a configured rate, so even a same-currency exchange needs an
        // explicit rate entry here.
        if (!canExchange(fromCurrency, toCurrency)) {
            return false;
        }

        // Sanitize amount
        amount = plugin.getSafetyManager().sanitizeAmount(amount);
        if (amount <= 0) {
            return false;
        }

        AccountManager accountManager = plugin.getAccountManager();

        // Check balance
        if (!accountManager.hasBalance(playerId, fromCurrency, amount)) {
            return false;
        }

        // Calculate converted amount
        double convertedAmount = calculateExchange(amount, fromCurrency, toCurrency);
        if (convertedAmount <= 0) {
            return false;
        }

        // Get exchange fee
        double fee = plugin.getConfig().getDouble("exchange-fee-percentage", 0.0);
        // The percentage is clamped to 0..100 and made a fraction, e.g. 2.5 becomes 0.025.
        fee = plugin.getSafetyManager().clampDouble(fee, 0.0, 100.0) / 100.0;

        // E.g. 125 converted with a 0.025 fee gives 121.875, which becomes 121 below if the target
        // has decimals turned off.
        double finalAmount = plugin.getSafetyManager().calculateSafeMultiplication(convertedAmount, 1.0 - fee);
        // A currency without decimals is credited in whole units (AccountManager floors it)
        Currency target = plugin.getCurrencyManager().getCurrency(toCurrency);
        if (target != null && !target.isDecimalsEnabled()) {
            finalAmount = Math.floor(finalAmount);
        }

        // A 100% fee, or flooring a value below 1, gives 0 and stops the exchange before any
        // balance changes.
        if (finalAmount <= 0) {
            plugin.getLogger().warning("Exchange resulted in zero or negative amount");
            return false;
        }

        // Perform exchange
        accountManager.subtractBalance(playerId, fromCurrency, amount);
        accountManager.addBalance(playerId, toCurrency, finalAmount);

        return true;
    }

    /**
     * Get all exchange rates
     */
    public Map<String, Map<String, Double>> getAllExchangeRates() {
        // Only the outer map is copied; the inner per-source rate maps are shared with this
        // manager.
        return new HashMap<>(exchangeRates);
    }

    public Set<String> getExchangeTargets(String fromCurrency) {
        fromCurrency = normalizeCurrency(fromCurrency);
        if (fromCurrency == null) {
            return Set.of();
        }
        Map<String, Double> rates = exchangeRates.get(fromCurrency);
        // Returns an immutable snapshot, empty when the source has no rates.
        return rates == null ? Set.of() : Set.copyOf(rates.keySet());
    }

    private boolean isCurrencyExchangeEnabled(String currencyName) {
        String canonicalName = normalizeCurrency(currencyName);
        var currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(canonicalName);
        // Missing "exchange-enabled" counts as enabled; a currency with no config section counts
        // as disabled.
        return currencySection != null && currencySection.getBoolean("exchange-enabled", true);
    }

    private String normalizeCurrency(String currencyName) {
        if (currencyName == null) {
            return null;
        }
        String canonical = plugin.getCurrencyManager().getCanonicalCurrencyName(currencyName);
        // Unknown names are still lowercased so lookups into exchangeRates ignore case.
        return canonical != null ? canonical : currencyName.toLowerCase();
    }
}
