package relish.economy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import relish.economy.RelishEconomy;

public class ConfigHandler {

    private final RelishEconomy plugin;
    private final Map<String, String> issues;
    private final Map<String, Object> configCache;
    private boolean configValid;

    // Validation ranges
    private static final int MIN_PORT = 1;
    private static final int MAX_PORT = 65535;
    private static final int MIN_CACHE_DURATION = 1;
    private static final int MAX_CACHE_DURATION = 3600;
    private static final int MIN_COOLDOWN = 0;
    private static final int MAX_COOLDOWN = 60;
    private static final double MIN_BALANCE = 1000.0;
    private static final double MAX_BALANCE = 9.9999999999999E11;
    private static final double MIN_TRANSACTION = 0.01;
    private static final double MAX_TRANSACTION = 1000.0;
    private static final double MIN_FEE = 0.0;
    private static final double MAX_FEE = 100.0;
    private static final int MAX_CURRENCY_NAME_LENGTH = 32;
    private static final int MAX_SYMBOL_LENGTH = 5;
    private static final int MAX_DISPLAY_NAME_LENGTH = 64;

    private static final List<String> BUILTIN_LANGS = Arrays.asList("en");
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    public ConfigHandler(RelishEconomy plugin) {
        this.plugin = plugin;
        this.issues = new LinkedHashMap<>();
        this.configCache = new ConcurrentHashMap<>();
        this.configValid = false;
    }

    /**
     * Main validation method - checks and fixes configuration issues
     */
    public Map<String, String> validateAndFix() {
        issues.clear();
        configCache.clear();

        try {
            ensureBundledFilesExist();
            syncConfigAndLanguageFiles();

            String beforeValidation = plugin.getConfig().saveToString();

            migrateConfigIfNeeded();
            migrateLegacyFeatureToggles();
            cleanupLegacyFeatureToggles();
            validateLanguage();
            validateDatabase();
            validateNumericSettings();
            validateCurrencies();
            migrateLegacyExchangeRatesToCurrencies();
            validateExchangeRates();
            validateAtmSettings();
            validateAdvancedSettings();

            buildConfigCache();
            this.configValid = getActionableIssueCount() == 0;

            String afterValidation = plugin.getConfig().saveToString();
            boolean configChangedByValidation = !beforeValidation.equals(afterValidation);
            if (configChangedByValidation) {
                backupFile(new File(plugin.getDataFolder(), "config.yml"));
                saveMainConfigPreservingLayout();
                plugin.reloadConfig();
                issues.putIfAbsent("config-validation-update", "Invalid values were reset to defaults (old config backed up)");
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Critical error during config validation: " + e.getMessage());
            if (plugin.isDebugMode()) e.printStackTrace();
            this.configValid = false;
            attemptConfigRecovery();
        }

        return new HashMap<>(issues);
    }

    private boolean isInformationalIssue(String key) {
        return key != null && key.endsWith(".recreated");
    }

    public int getActionableIssueCount() {
        int count = 0;
        for (String key : issues.keySet()) {
            if (!isInformationalIssue(key)) {
                count++;
            }
        }
        return count;
    }

    public int getInformationalIssueCount() {
        int count = 0;
        for (String key : issues.keySet()) {
            if (isInformationalIssue(key)) count++;
        }
        return count;
    }

    private void ensureBundledFilesExist() {
        ensureBundledFile("config.yml", true);
        ensureBundledFile("shop.yml", false);
        ensureBundledFile("prices.yml", false);
        ensureBundledFile("gui.yml", false);
        for (String lang : BUILTIN_LANGS) {
            ensureBundledFile("lang/" + lang + ".yml", false);
        }
    }

    private void ensureBundledFile(String resourcePath, boolean reloadMainConfig) {
        File target = new File(plugin.getDataFolder(), resourcePath);
        if (target.exists()) return;

        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Failed to create directory for missing " + resourcePath);
                return;
            }

            plugin.saveResource(resourcePath, false);
            if (reloadMainConfig) {
                plugin.reloadConfig();
            }
            issues.put(resourcePath + ".recreated", "Missing " + resourcePath + " was restored from defaults");
            plugin.getLogger().info("Config updater: restored missing " + resourcePath + " from bundled defaults");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to restore missing " + resourcePath + ": " + e.getMessage());
        }
    }

    private boolean shouldSyncDefaultsByConfigVersion() {
        int currentVersion = plugin.getConfig().getInt("config-version", -1);
        int bundledVersion = getBundledConfigVersion();
        if (currentVersion <= 0 || bundledVersion <= 0) {
            return true;
        }
        return currentVersion < bundledVersion;
    }

    private int getBundledConfigVersion() {
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return -1;
            YamlConfiguration defaults = loadYamlFromInputStream(in);
            return defaults.getInt("config-version", -1);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed reading bundled config version: " + e.getMessage());
            return -1;
        }
    }

    private void syncConfigAndLanguageFiles() {
        syncMainConfigWithDefaults();
        syncAuxiliaryYamlWithDefaults("shop.yml");
        syncAuxiliaryYamlWithDefaults("prices.yml");
        syncAuxiliaryYamlWithDefaults("gui.yml");
        syncBuiltInLanguageFiles();
    }

    private void syncAuxiliaryYamlWithDefaults(String resourcePath) {
        File target = new File(plugin.getDataFolder(), resourcePath);

        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) return;
            if (!target.exists()) {
                plugin.saveResource(resourcePath, false);
                return;
            }

            YamlConfiguration defaults = loadYamlFromInputStream(in);
            YamlConfiguration current;
            try {
                current = loadYamlFileUtf8(target);
            } catch (Exception badFile) {
                backupFile(target);
                plugin.saveResource(resourcePath, true);
                issues.put(resourcePath + ".recovered", "Detected invalid file encoding/content and restored defaults (old file backed up)");
                plugin.getLogger().warning("Config updater: recovered invalid " + resourcePath + " by restoring defaults");
                return;
            }
            int missing = countMissingLeafKeys(current, defaults);
            if (missing <= 0) return;

            backupFile(target);
            // Keep user overrides/comments where possible, then write clean UTF-8 YAML.
            saveYamlUtf8(resourcePath, current, target);
            issues.put(resourcePath + ".update", "Added " + missing + " new key(s) from defaults (old file backed up)");
            plugin.getLogger().info("Config updater: merged " + missing + " missing key(s) into " + resourcePath);
        } catch (Exception e) {
            plugin.getLogger().warning("Config updater failed for " + resourcePath + ": " + e.getMessage());
        }
    }

    private void syncMainConfigWithDefaults() {
        File target = new File(plugin.getDataFolder(), "config.yml");
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return;
            if (!target.exists()) {
                plugin.saveResource("config.yml", false);
                plugin.reloadConfig();
                issues.put("config.yml.recreated", "Missing config.yml was restored from defaults");
                plugin.getLogger().info("Config updater: restored missing config.yml from bundled defaults");
                return;
            }

            YamlConfiguration defaults = loadYamlFromInputStream(in);
            YamlConfiguration current = loadYamlFileUtf8(target);
            int missing = countMissingLeafKeys(current, defaults);
            if (missing <= 0) return;

            int added = applyMissingLeafDefaults(current, defaults);
            backupFile(target);
            writeYamlUtf8(current, target);
            plugin.reloadConfig();
            issues.put("config-update", "Added " + added + " new config key(s) from defaults (old file backed up)");
            plugin.getLogger().info("Config updater: merged " + added + " missing key(s) into config.yml");
        } catch (Exception e) {
            plugin.getLogger().warning("Config updater failed for config.yml: " + e.getMessage());
        }
    }

    private int applyMissingLeafDefaults(FileConfiguration current, FileConfiguration defaults) {
        int added = 0;
        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path)) continue;
            if (shouldSkipDefaultSyncPath(path)) continue;
            if (current.isSet(path)) continue;
            current.set(path, defaults.get(path));
            added++;
        }
        return added;
    }

    private void syncBuiltInLanguageFiles() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists() && !langDir.mkdirs()) {
            plugin.getLogger().warning("Config updater: failed to create lang directory");
            return;
        }

        for (String lang : BUILTIN_LANGS) {
            String resourcePath = "lang/" + lang + ".yml";
            File target = new File(langDir, lang + ".yml");

            try (InputStream in = plugin.getResource(resourcePath)) {
                if (in == null) continue;
                YamlConfiguration defaults = loadYamlFromInputStream(in);
                if (!target.exists()) {
                    plugin.saveResource(resourcePath, false);
                    continue;
                }

                YamlConfiguration current;
                try {
                    current = loadYamlFileUtf8(target);
                } catch (Exception badLangFile) {
                    backupFile(target);
                    plugin.saveResource(resourcePath, true);
                    issues.put("lang." + lang + ".recovered", "Detected invalid lang file encoding/content and restored defaults (old file backed up)");
                    plugin.getLogger().warning("Config updater: recovered invalid lang/" + lang + ".yml by restoring defaults");
                    continue;
                }
                int missing = countMissingLeafKeys(current, defaults);
                if (missing <= 0) continue;

                backupFile(target);
                saveYamlUtf8(resourcePath, current, target);
                issues.put("lang." + lang + ".update", "Added " + missing + " new message key(s) (old file backed up)");
                plugin.getLogger().info("Config updater: merged " + missing + " missing key(s) into lang/" + lang + ".yml");
            } catch (Exception e) {
                plugin.getLogger().warning("Config updater failed for lang/" + lang + ".yml: " + e.getMessage());
            }
        }
    }

    private int countMissingLeafKeys(FileConfiguration current, FileConfiguration defaults) {
        int missing = 0;
        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path)) continue;
            if (shouldSkipDefaultSyncPath(path)) continue;
            if (!current.isSet(path)) missing++;
        }
        return missing;
    }

    private YamlConfiguration loadYamlFileUtf8(File file) throws IOException {
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        String sanitized = stripIllegalYamlControlChars(content);
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.options().parseComments(true);
            yml.loadFromString(sanitized);
            return yml;
        } catch (Exception e) {
            throw new IOException("Invalid YAML content: " + e.getMessage(), e);
        }
    }

    private YamlConfiguration loadYamlFromInputStream(InputStream in) throws IOException {
        String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String sanitized = stripIllegalYamlControlChars(content);
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.options().parseComments(true);
            yml.loadFromString(sanitized);
            return yml;
        } catch (Exception e) {
            throw new IOException("Invalid YAML content in bundled resource: " + e.getMessage(), e);
        }
    }

    private String stripIllegalYamlControlChars(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            boolean isAllowedControl = ch == '\n' || ch == '\r' || ch == '\t';
            boolean isPrintable = ch >= 0x20 && ch != 0x7F;
            boolean isC1Control = ch >= 0x80 && ch <= 0x9F;
            if (isAllowedControl || (isPrintable && !isC1Control)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private void backupFile(File file) throws IOException {
        if (!file.exists()) return;
        String originalName = file.getName();
        int dot = originalName.lastIndexOf('.');
        String baseName = dot > 0 ? originalName.substring(0, dot) : originalName;
        String extension = dot > 0 ? originalName.substring(dot) : "";

        String stamp = LocalDateTime.now().format(BACKUP_STAMP);
        File backup = new File(file.getParentFile(), baseName + "-backup-" + stamp + extension);
        int suffix = 1;
        while (backup.exists()) {
            backup = new File(file.getParentFile(), baseName + "-backup-" + stamp + "-" + suffix + extension);
            suffix++;
        }
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Config version migration - handles major config structure changes
     */
    private void migrateConfigIfNeeded() {
        int currentVersion = plugin.getConfig().getInt("config-version", 1);
        int latestVersion = getBundledConfigVersion();
        if (latestVersion <= 0) {
            latestVersion = currentVersion;
        }

        if (currentVersion < latestVersion) {
            plugin.getLogger().info("Migrating config from version " + currentVersion + " to " + latestVersion);

            // Migration logic for v1 to v2
            if (currentVersion < 2) {
                migrateToV2();
            }

            // Update version number
            plugin.getConfig().set("config-version", latestVersion);
            
            // Save migrated config
            try {
                saveMainConfigPreservingLayout();
                plugin.reloadConfig(); // Reload to ensure we have the latest structure
                plugin.getLogger().info("Config migration completed successfully!");
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save migrated config with bundled layout: " + e.getMessage());
                plugin.saveConfig(); // Fallback to a plain save when the layout-preserving write fails
                plugin.reloadConfig();
            }
        }
    }


    /**
     * Migrate to config version 2
     */
    private void migrateToV2() {
        // Add new currency flags if missing
        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");
        if (currenciesSection != null) {
            for (String key : currenciesSection.getKeys(false)) {
                ConfigurationSection currency = currenciesSection.getConfigurationSection(key);
                if (currency != null) {
                    // Add payment mode toggle if missing
                    if (!currency.contains("payments-enabled")) {
                        currency.set("payments-enabled", true);
                    }
                    // Add decimals toggle if missing
                    if (!currency.contains("decimals-enabled")) {
                        currency.set("decimals-enabled", true);
                    }
                }
            }
        }

        // Add debug-mode if missing
        if (!plugin.getConfig().contains("debug-mode")) {
            plugin.getConfig().set("debug-mode", false);
        }
    }

    /**
     * Validate language setting
     */
    private void validateLanguage() {
        String language = plugin.getConfig().getString("language", "");

        if (language.isEmpty()) {
            plugin.getConfig().set("language", "en");
            issues.put("language", "Language not specified, set to 'en'");
            return;
        }

        File langFile = new File(plugin.getDataFolder(), "lang/" + language.toLowerCase() + ".yml");
        if (!langFile.exists()) {
            // Try to extract if it's a built-in language
            if (BUILTIN_LANGS.contains(language.toLowerCase())) {
                try {
                    plugin.saveResource("lang/" + language.toLowerCase() + ".yml", false);
                } catch (Exception e) {
                    plugin.getConfig().set("language", "en");
                    issues.put("language", "Failed to extract language file '" + language + "', reset to 'en'");
                }
            } else {
                // Custom language not found - just warn, don't reset
                plugin.getLogger().warning("Custom language '" + language + "' specified. Make sure lang/" + language + ".yml exists!");
                plugin.getLogger().info("You can copy lang/en.yml to lang/" + language + ".yml and translate it.");
            }
        }
    }

    private void cleanupLegacyFeatureToggles() {
        ConfigurationSection features = plugin.getConfig().getConfigurationSection("features");
        if (features == null) return;

        // Per-feature enable values live in their own YAML files; drop the legacy node from config.yml.
        plugin.getConfig().set("features", null);
        issues.put("features", "Legacy features section removed. Use prices.yml (sell.enabled) and shop.yml (shop.enabled)");
    }

    private void migrateLegacyFeatureToggles() {
        ConfigurationSection features = plugin.getConfig().getConfigurationSection("features");
        if (features == null) return;

        Boolean legacySell = features.isBoolean("sell") ? features.getBoolean("sell") : null;
        Boolean legacyShop = features.isBoolean("shop") ? features.getBoolean("shop") : null;

        if (legacySell != null) {
            migrateAuxToggle("prices.yml", "sell.enabled", legacySell);
        }
        if (legacyShop != null) {
            migrateAuxToggle("shop.yml", "shop.enabled", legacyShop);
        }
    }

    private void migrateAuxToggle(String fileName, String key, boolean value) {
        File target = new File(plugin.getDataFolder(), fileName);
        try {
            if (!target.exists()) {
                plugin.saveResource(fileName, false);
            }
            YamlConfiguration cfg = loadYamlFileUtf8(target);
            if (cfg.isBoolean(key) && cfg.getBoolean(key) == value) {
                return;
            }
            backupFile(target);
            cfg.set(key, value);
            saveYamlUtf8(fileName, cfg, target);
            issues.put(fileName + "." + key, "Migrated legacy config value to " + fileName + " (" + key + "=" + value + ")");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed migrating legacy toggle to " + fileName + ": " + e.getMessage());
        }
    }

    private void saveYamlUtf8(String resourcePath, FileConfiguration values, File target) throws IOException {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                writeYamlUtf8(values, target);
                return;
            }

            YamlConfiguration template = loadYamlFromInputStream(in);
            overlayValues(template, values);
            writeYamlUtf8(template, target);
        }
    }

    private void saveMainConfigPreservingLayout() throws IOException {
        saveYamlUtf8("config.yml", plugin.getConfig(), new File(plugin.getDataFolder(), "config.yml"));
    }

    // Preserve bundled comments/layout while only applying current config values.
    private void overlayValues(FileConfiguration template, FileConfiguration values) {
        for (String path : values.getKeys(true)) {
            if (values.isConfigurationSection(path)) continue;
            if (shouldSkipDefaultSyncPath(path)) {
                if (values.isSet(path)) {
                    template.set(path, values.get(path));
                }
                continue;
            }
            if (values.isSet(path)) {
                template.set(path, values.get(path));
            }
        }
    }

    private boolean shouldSkipDefaultSyncPath(String path) {
        if (path == null) return false;
        // User-managed values that are never auto-injected from bundled defaults.
        return path.contains(".physical-item.natural-source.materials")
                || path.contains(".physical-item.value-per-item");
    }

    private void writeYamlUtf8(FileConfiguration config, File target) throws IOException {
        Files.writeString(target.toPath(), config.saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * Validate database configuration
     */
    private void validateDatabase() {
        String dbType = plugin.getConfig().getString("database.type", "").toLowerCase();

        if (dbType.isEmpty() || (!dbType.equals("mysql") && !dbType.equals("sqlite"))) {
            plugin.getConfig().set("database.type", "sqlite");
            issues.put("database.type", "Invalid type '" + dbType + "', reset to 'sqlite'");
            dbType = "sqlite";
        }

        // Validate real-time-read setting
        if (!plugin.getConfig().isBoolean("database.real-time-read")) {
            plugin.getConfig().set("database.real-time-read", false);
            issues.put("database.real-time-read", "Invalid boolean value, reset to false");
        }

        // Validate MySQL settings if using MySQL
        if (dbType.equals("mysql")) {
            validateMySQLConfig();
        }
    }

    /**
     * Validate MySQL configuration
     */
    private void validateMySQLConfig() {
        // Validate host
        String host = plugin.getConfig().getString("database.mysql.host", "");
        if (host.isEmpty() || !isValidHostname(host)) {
            plugin.getConfig().set("database.mysql.host", "localhost");
            issues.put("database.mysql.host", "Invalid host '" + host + "', set to 'localhost'");
        }

        // Validate port
        validateIntInRange("database.mysql.port", 3306, MIN_PORT, MAX_PORT);

        // Validate database name
        String database = plugin.getConfig().getString("database.mysql.database", "");
        if (database.isEmpty() || !isValidDatabaseName(database)) {
            plugin.getConfig().set("database.mysql.database", "relisheconomy");
            issues.put("database.mysql.database", "Invalid database name, set to 'relisheconomy'");
        }

        // Validate username
        String username = plugin.getConfig().getString("database.mysql.username", "");
        if (username.isEmpty()) {
            plugin.getConfig().set("database.mysql.username", "root");
            issues.put("database.mysql.username", "Empty username, set to 'root'");
        }

        // Validate password (can be empty but warn)
        String password = plugin.getConfig().getString("database.mysql.password", "");
        if (password.isEmpty()) {
            plugin.getLogger().warning("MySQL password is empty - this may cause connection issues");
        }
    }

    /**
     * Validate numeric settings with bounds checking
     */
    private void validateNumericSettings() {
        // Baltop cache duration
        validateIntInRange("baltop-cache-duration", 300, MIN_CACHE_DURATION, MAX_CACHE_DURATION);

        // Pay cooldown
        validateIntInRange("pay-cooldown", 3, MIN_COOLDOWN, MAX_COOLDOWN);

        // Max balance
        validateDoubleInRange("max-balance", MAX_BALANCE, MIN_BALANCE, MAX_BALANCE);

        // Min transaction
        validateDoubleInRange("min-transaction", 0.01, MIN_TRANSACTION, MAX_TRANSACTION);

        // Exchange fee percentage
        validateDoubleInRange("exchange-fee-percentage", 2.5, MIN_FEE, MAX_FEE);

        // Transaction log
        if (!plugin.getConfig().isBoolean("transaction-log-enabled")) {
            plugin.getConfig().set("transaction-log-enabled", true);
            issues.put("transaction-log-enabled", "Invalid boolean value, reset to true");
        }

        // Metrics
        if (!plugin.getConfig().isBoolean("metrics.enabled")) {
            plugin.getConfig().set("metrics.enabled", true);
            issues.put("metrics.enabled", "Invalid boolean value, reset to true");
        }
    }

    /**
     * Validate advanced settings for edge cases
     */
    private void validateAdvancedSettings() {
        // Ensure min-transaction is less than max-balance
        double minTx = plugin.getConfig().getDouble("min-transaction", 0.01);
        double maxBalance = plugin.getConfig().getDouble("max-balance", MAX_BALANCE);

        if (minTx >= maxBalance) {
            plugin.getConfig().set("min-transaction", 0.01);
            plugin.getConfig().set("max-balance", MAX_BALANCE);
            issues.put("transaction-balance-conflict", "min-transaction >= max-balance, reset both to defaults");
        }
    }

    /**
     * Validate integer value in range
     */
    private int validateIntInRange(String path, int defaultValue, int min, int max) {
        Object value = plugin.getConfig().get(path);

        if (value == null) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Missing value, set to " + defaultValue);
            return defaultValue;
        }

        int intValue;
        try {
            if (value instanceof Number) {
                intValue = ((Number) value).intValue();
            } else {
                intValue = Integer.parseInt(value.toString());
            }
        } catch (NumberFormatException e) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid integer '" + value + "', reset to " + defaultValue);
            return defaultValue;
        }

        if (intValue < min || intValue > max) {
            int corrected = Math.max(min, Math.min(max, intValue));
            plugin.getConfig().set(path, corrected);
            issues.put(path, "Value " + intValue + " out of range [" + min + "-" + max + "], set to " + corrected);
            return corrected;
        }

        return intValue;
    }

    /**
     * Validate double value in range
     */
    private double validateDoubleInRange(String path, double defaultValue, double min, double max) {
        Object value = plugin.getConfig().get(path);

        if (value == null) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Missing value, set to " + defaultValue);
            return defaultValue;
        }

        double doubleValue;
        try {
            if (value instanceof Number) {
                doubleValue = ((Number) value).doubleValue();
            } else {
                doubleValue = Double.parseDouble(value.toString());
            }
        } catch (NumberFormatException e) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid number '" + value + "', reset to " + defaultValue);
            return defaultValue;
        }

        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid value (NaN/Infinite), reset to " + defaultValue);
            return defaultValue;
        }

        if (doubleValue < min || doubleValue > max) {
            double corrected = Math.max(min, Math.min(max, doubleValue));
            plugin.getConfig().set(path, corrected);
            issues.put(path, "Value " + doubleValue + " out of range [" + min + "-" + max + "], set to " + corrected);
            return corrected;
        }

        return doubleValue;
    }

    /**
     * Validate currencies section with enhanced checks
     */
    private void validateCurrencies() {
        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");

        if (currenciesSection == null || currenciesSection.getKeys(false).isEmpty()) {
            createDefaultCurrency();
            issues.put("currencies", "No currencies defined, created default 'dollars' currency");
            return;
        }

        boolean hasDefault = false;
        Set<String> currencyNames = new HashSet<>();
        List<String> toRemove = new ArrayList<>();

        for (String key : currenciesSection.getKeys(false)) {
            ConfigurationSection currency = currenciesSection.getConfigurationSection(key);

            if (currency == null) {
                toRemove.add(key);
                issues.put("currencies." + key, "Invalid currency section, removed");
                continue;
            }

            // Validate currency name
            String name = validateCurrencyName(key, currency);
            if (name == null) {
                toRemove.add(key);
                continue;
            }

            // Check for duplicate names (case-insensitive)
            if (currencyNames.contains(name.toLowerCase())) {
                toRemove.add(key);
                issues.put("currencies." + key, "Duplicate currency name '" + name + "', removed");
                continue;
            }
            currencyNames.add(name.toLowerCase());

            // Validate symbol
            validateCurrencySymbol(key, currency);

            // Validate display name
            validateCurrencyDisplayName(key, currency, name);

            validateCurrencyAliases(key, currency, name);

            // Validate starting balance
            validateCurrencyStartingBalance(key, currency);

            validateCurrencyExchangeSettings(key);
            validateCurrencyPhysicalItemSettings(key, currency);

            // Check for default flag
            boolean isDefault = currency.getBoolean("default", false);
            if (isDefault) {
                if (hasDefault) {
                    currency.set("default", false);
                    issues.put("currencies." + key + ".default", "Multiple default currencies, set to false");
                } else {
                    hasDefault = true;
                }
            }
        }

        // Remove invalid currencies
        for (String key : toRemove) {
            plugin.getConfig().set("currencies." + key, null);
        }

        // Ensure at least one default exists
        if (!hasDefault && !currenciesSection.getKeys(false).isEmpty()) {
            String firstKey = currenciesSection.getKeys(false).iterator().next();
            plugin.getConfig().set("currencies." + firstKey + ".default", true);
            issues.put("currencies." + firstKey + ".default", "No default currency, set this to default");
        }

        // Check if all currencies were removed
        if (currenciesSection.getKeys(false).isEmpty()) {
            createDefaultCurrency();
            issues.put("currencies", "All currencies invalid, created default 'dollars' currency");
        }
    }

    /**
     * Validate currency name with length and format checks
     */
    private String validateCurrencyName(String key, ConfigurationSection currency) {
        String name = currency.getString("name", key.toLowerCase());

        // Check length
        if (name.length() > MAX_CURRENCY_NAME_LENGTH) {
            name = name.substring(0, MAX_CURRENCY_NAME_LENGTH);
            currency.set("name", name);
            issues.put("currencies." + key + ".name", "Name too long, shortened to '" + name + "'");
        }

        // Check format (lowercase alphanumeric, underscore, hyphen only)
        if (!name.matches("[a-z0-9_-]+")) {
            name = name.toLowerCase().replaceAll("[^a-z0-9_-]", "");

            if (name.isEmpty()) {
                issues.put("currencies." + key, "Invalid currency name, removed");
                return null;
            }

            currency.set("name", name);
            issues.put("currencies." + key + ".name", "Invalid name format, corrected to '" + name + "'");
        }

        return name;
    }

    /**
     * Validate currency symbol
     */
    private void validateCurrencySymbol(String key, ConfigurationSection currency) {
        String symbol = currency.getString("symbol", "$");

        if (symbol.isEmpty() || symbol.length() > MAX_SYMBOL_LENGTH) {
            currency.set("symbol", "$");
            issues.put("currencies." + key + ".symbol", "Invalid symbol (empty or too long), reset to '$'");
        }
    }

    /**
     * Validate currency display name
     */
    private void validateCurrencyDisplayName(String key, ConfigurationSection currency, String name) {
        String displayName = currency.getString("display-name", "");

        if (displayName.isEmpty() || displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            displayName = name.substring(0, 1).toUpperCase() + name.substring(1);
            currency.set("display-name", displayName);
            issues.put("currencies." + key + ".display-name", "Invalid display name, set to '" + displayName + "'");
        }
    }

    /**
     * Validate starting balance
     */
    private void validateCurrencyStartingBalance(String key, ConfigurationSection currency) {
        double startingBalance = currency.getDouble("starting-balance", 0.0);

        if (startingBalance < 0 || startingBalance > MAX_BALANCE ||
                Double.isNaN(startingBalance) || Double.isInfinite(startingBalance)) {
            currency.set("starting-balance", 0.0);
            issues.put("currencies." + key + ".starting-balance", "Invalid starting balance, reset to 0.0");
        }
    }

    private void validateCurrencyExchangeSettings(String key) {
        String exchangeEnabledPath = "currencies." + key + ".exchange-enabled";
        if (!plugin.getConfig().contains(exchangeEnabledPath)) {
            plugin.getConfig().set(exchangeEnabledPath, true);
        } else if (!plugin.getConfig().isBoolean(exchangeEnabledPath)) {
            plugin.getConfig().set(exchangeEnabledPath, true);
            issues.put(exchangeEnabledPath, "Invalid boolean value, reset to true");
        }
    }

    private void validateCurrencyPhysicalItemSettings(String key, ConfigurationSection currency) {
        ConfigurationSection physical = currency.getConfigurationSection("physical-item");
        if (physical == null) return;

        // Remove legacy keys from older configs.
        String legacyDepositAllPath = "currencies." + key + ".physical-item.deposit-all-stacks";
        if (plugin.getConfig().contains(legacyDepositAllPath)) {
            plugin.getConfig().set(legacyDepositAllPath, null);
        }
        String legacyCompactPath = "currencies." + key + ".physical-item.compact-materials";
        if (plugin.getConfig().contains(legacyCompactPath)) {
            plugin.getConfig().set(legacyCompactPath, null);
        }
        String legacyNaturalValuePath = "currencies." + key + ".physical-item.natural-source.value-per-item";
        if (plugin.getConfig().contains(legacyNaturalValuePath)) {
            plugin.getConfig().set(legacyNaturalValuePath, null);
        }

        String depositPath = "currencies." + key + ".physical-item.deposit-enabled";
        if (!plugin.getConfig().contains(depositPath)) {
            plugin.getConfig().set(depositPath, true);
        } else if (!plugin.getConfig().isBoolean(depositPath)) {
            plugin.getConfig().set(depositPath, true);
            issues.put(depositPath, "Invalid boolean value, reset to true");
        }

        String atmDepositPath = "currencies." + key + ".physical-item.atm-deposit";
        String legacyAtmDepositPath = "currencies." + key + ".physical-item.atm-deposit-enabled";
        if (!plugin.getConfig().contains(atmDepositPath) && plugin.getConfig().contains(legacyAtmDepositPath)) {
            plugin.getConfig().set(atmDepositPath, plugin.getConfig().getBoolean(legacyAtmDepositPath, true));
            plugin.getConfig().set(legacyAtmDepositPath, null);
        }
        if (!plugin.getConfig().contains(atmDepositPath)) {
            plugin.getConfig().set(atmDepositPath, true);
        } else if (!plugin.getConfig().isBoolean(atmDepositPath)) {
            plugin.getConfig().set(atmDepositPath, true);
            issues.put(atmDepositPath, "Invalid boolean value, reset to true");
        }

        String depositActionEnabledPath = "currencies." + key + ".physical-item.deposit-action.enabled";
        if (!plugin.getConfig().contains(depositActionEnabledPath)) {
            plugin.getConfig().set(depositActionEnabledPath, true);
        } else if (!plugin.getConfig().isBoolean(depositActionEnabledPath)) {
            plugin.getConfig().set(depositActionEnabledPath, true);
            issues.put(depositActionEnabledPath, "Invalid boolean value, reset to true");
        }

        String depositActionSneakPath = "currencies." + key + ".physical-item.deposit-action.require-sneak";
        if (!plugin.getConfig().contains(depositActionSneakPath)) {
            plugin.getConfig().set(depositActionSneakPath, true);
        } else if (!plugin.getConfig().isBoolean(depositActionSneakPath)) {
            plugin.getConfig().set(depositActionSneakPath, true);
            issues.put(depositActionSneakPath, "Invalid boolean value, reset to true");
        }

        String depositActionClickPath = "currencies." + key + ".physical-item.deposit-action.click";
        String depositActionClick = plugin.getConfig().getString(depositActionClickPath, "RIGHT");
        Set<String> validClicks = Set.of("RIGHT", "LEFT");
        if (!plugin.getConfig().contains(depositActionClickPath)) {
            plugin.getConfig().set(depositActionClickPath, "RIGHT");
        } else if (depositActionClick == null || !validClicks.contains(depositActionClick.trim().toUpperCase(java.util.Locale.ROOT))) {
            plugin.getConfig().set(depositActionClickPath, "RIGHT");
            issues.put(depositActionClickPath, "Invalid click type, reset to RIGHT");
        } else {
            plugin.getConfig().set(depositActionClickPath, depositActionClick.trim().toUpperCase(java.util.Locale.ROOT));
        }

        String withdrawPath = "currencies." + key + ".physical-item.withdraw-enabled";
        if (!plugin.getConfig().contains(withdrawPath)) {
            plugin.getConfig().set(withdrawPath, true);
        } else if (!plugin.getConfig().isBoolean(withdrawPath)) {
            plugin.getConfig().set(withdrawPath, true);
            issues.put(withdrawPath, "Invalid boolean value, reset to true");
        }

        String valuePath = "currencies." + key + ".physical-item.value-per-item";
        if (plugin.getConfig().contains(valuePath)) {
            double value = plugin.getConfig().getDouble(valuePath, 1.0);
            if (value <= 0.0 || Double.isNaN(value) || Double.isInfinite(value)) {
                plugin.getConfig().set(valuePath, 1.0);
                issues.put(valuePath, "Invalid physical item value, reset to 1.0");
            }
        }

        String ownerEnabledPath = "currencies." + key + ".physical-item.owner-enabled";
        Boolean legacyOwner = null;
        ConfigurationSection legacyOwnerSection = physical.getConfigurationSection("owner");
        if (legacyOwnerSection != null) {
            legacyOwner = legacyOwnerSection.getBoolean("enabled", true);
        } else {
            Object rawLiteralOwner = physical.getValues(false).get("owner.enabled");
            if (rawLiteralOwner instanceof Boolean b) {
                legacyOwner = b;
            } else if (rawLiteralOwner instanceof String s) {
                legacyOwner = Boolean.parseBoolean(s.trim());
            }
        }
        if (!plugin.getConfig().contains(ownerEnabledPath)) {
            plugin.getConfig().set(ownerEnabledPath, legacyOwner != null ? legacyOwner : true);
        } else if (!plugin.getConfig().isBoolean(ownerEnabledPath)) {
            plugin.getConfig().set(ownerEnabledPath, true);
            issues.put(ownerEnabledPath, "Invalid boolean value, reset to true");
        }

        // Remove legacy owner section if present.
        String legacyOwnerSectionPath = "currencies." + key + ".physical-item.owner";
        if (plugin.getConfig().contains(legacyOwnerSectionPath)) {
            plugin.getConfig().set(legacyOwnerSectionPath, null);
        }

        String naturalEnabledPath = "currencies." + key + ".physical-item.natural-source.enabled";
        if (!plugin.getConfig().contains(naturalEnabledPath)) {
            plugin.getConfig().set(naturalEnabledPath, false);
        } else if (!plugin.getConfig().isBoolean(naturalEnabledPath)) {
            plugin.getConfig().set(naturalEnabledPath, false);
            issues.put(naturalEnabledPath, "Invalid boolean value, reset to false");
        }

        String matchMetaPath = "currencies." + key + ".physical-item.natural-source.match-any-meta";
        if (!plugin.getConfig().contains(matchMetaPath)) {
            plugin.getConfig().set(matchMetaPath, false);
        } else if (!plugin.getConfig().isBoolean(matchMetaPath)) {
            plugin.getConfig().set(matchMetaPath, false);
            issues.put(matchMetaPath, "Invalid boolean value, reset to false");
        }

        // natural-source.materials: drop invalid materials and non-positive values.
        String materialsPath = "currencies." + key + ".physical-item.natural-source.materials";
        ConfigurationSection naturalSection = currency.getConfigurationSection("physical-item.natural-source");
        if (naturalSection != null && naturalSection.contains("materials")) {
            Object rawMaterials = naturalSection.get("materials");

            if (rawMaterials instanceof ConfigurationSection materialsSection) {
                for (String matKey : new ArrayList<>(materialsSection.getKeys(false))) {
                    if (matKey == null || matKey.isBlank()) {
                        materialsSection.set(matKey, null);
                        continue;
                    }
                    try {
                        Material.valueOf(matKey.trim().toUpperCase(java.util.Locale.ROOT));
                    } catch (IllegalArgumentException ex) {
                        materialsSection.set(matKey, null);
                        issues.put(materialsPath + "." + matKey, "Invalid material, removed");
                        continue;
                    }

                    double v = materialsSection.getDouble(matKey, 0.0);
                    if (v <= 0.0 || Double.isNaN(v) || Double.isInfinite(v)) {
                        materialsSection.set(matKey, null);
                        issues.put(materialsPath + "." + matKey, "Invalid value, removed");
                    }
                }
            } else if (rawMaterials instanceof List<?> list) {
                // List form: keep each element as a single-entry map of MATERIAL -> value.
                List<Object> cleaned = new ArrayList<>();
                for (Object entry : list) {
                    if (!(entry instanceof Map<?, ?> map) || map.isEmpty()) continue;

                    Map<Object, Object> one = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        String matKey = e.getKey() != null ? e.getKey().toString() : "";
                        if (matKey.isBlank()) continue;
                        try {
                            Material.valueOf(matKey.trim().toUpperCase(java.util.Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            continue;
                        }

                        Double v = null;
                        Object raw = e.getValue();
                        if (raw instanceof Number n) {
                            v = n.doubleValue();
                        } else if (raw instanceof String s) {
                            try {
                                v = Double.parseDouble(s.trim());
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        if (v == null || v <= 0.0 || Double.isNaN(v) || Double.isInfinite(v)) continue;

                        // Only the first valid entry of each list element is kept.
                        one.put(matKey.trim().toUpperCase(java.util.Locale.ROOT), v);
                        break;
                    }

                    if (!one.isEmpty()) {
                        cleaned.add(one);
                    }
                }

                naturalSection.set("materials", cleaned);
            } else {
                // Unknown format: remove it.
                naturalSection.set("materials", null);
                issues.put(materialsPath, "Invalid materials format removed");
            }
        }
    }

    private void validateCurrencyAliases(String key, ConfigurationSection currency, String canonicalName) {
        if (!currency.isSet("aliases")) {
            return;
        }

        List<String> aliases = currency.getStringList("aliases");
        List<String> normalized = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (String alias : aliases) {
            if (alias == null) continue;
            String normalizedAlias = alias.toLowerCase(Locale.ROOT).trim();
            if (normalizedAlias.isEmpty() || normalizedAlias.equals(canonicalName.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (!normalizedAlias.matches("[a-z0-9_-]+")) {
                issues.put("currencies." + key + ".aliases." + alias, "Invalid alias removed");
                continue;
            }
            if (seen.add(normalizedAlias)) {
                normalized.add(normalizedAlias);
            }
        }

        if (normalized.isEmpty()) {
            currency.set("aliases", null);
        } else {
            currency.set("aliases", normalized);
        }
    }

    private void validateAtmSettings() {
        if (!plugin.getConfig().contains("atm.enabled")) {
            plugin.getConfig().set("atm.enabled", true);
        } else if (!plugin.getConfig().isBoolean("atm.enabled")) {
            plugin.getConfig().set("atm.enabled", true);
            issues.put("atm.enabled", "Invalid boolean value, reset to true");
        }

        if (!plugin.getConfig().contains("atm.deposit.manual-confirm")) {
            plugin.getConfig().set("atm.deposit.manual-confirm", true);
        } else if (!plugin.getConfig().isBoolean("atm.deposit.manual-confirm")) {
            plugin.getConfig().set("atm.deposit.manual-confirm", true);
            issues.put("atm.deposit.manual-confirm", "Invalid boolean value, reset to true");
        }

        if (!plugin.getConfig().contains("atm.block.require-sneak")) {
            plugin.getConfig().set("atm.block.require-sneak", true);
        } else if (!plugin.getConfig().isBoolean("atm.block.require-sneak")) {
            plugin.getConfig().set("atm.block.require-sneak", true);
            issues.put("atm.block.require-sneak", "Invalid boolean value, reset to true");
        }

        String materialName = plugin.getConfig().getString("atm.block.material", "LOOM");
        try {
            Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            plugin.getConfig().set("atm.block.material", "LOOM");
            issues.put("atm.block.material", "Invalid material, reset to LOOM");
        }
    }

    /**
     * Validate exchange rates
     */
    private void validateExchangeRates() {
        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");
        if (currenciesSection == null) {
            return;
        }

        // Map section keys and names to canonical currency names; rates keyed by either
        // are normalized to the canonical name inside currencies.<key>.exchange-rates.
        Set<String> validCurrencies = new HashSet<>();
        Map<String, String> currencyAliasToName = new HashMap<>();
        for (String key : currenciesSection.getKeys(false)) {
            ConfigurationSection currency = currenciesSection.getConfigurationSection(key);
            if (currency != null) {
                String canonical = currency.getString("name", key).toLowerCase();
                validCurrencies.add(canonical);
                currencyAliasToName.put(key.toLowerCase(), canonical);
                currencyAliasToName.put(canonical, canonical);
            }
        }

        // Validate exchange rates for each currency
        for (String currencyKey : currenciesSection.getKeys(false)) {
            ConfigurationSection currencySection = currenciesSection.getConfigurationSection(currencyKey);
            if (currencySection == null) continue;

            String fromCurrency = currencySection.getString("name", currencyKey).toLowerCase();
            ConfigurationSection rates = currencySection.getConfigurationSection("exchange-rates");

            if (rates == null) continue;

            List<String> invalidRates = new ArrayList<>();
            Map<String, Double> normalized = new LinkedHashMap<>();
            boolean requiresRewrite = false;

            for (String toCurrency : rates.getKeys(false)) {
                String canonicalTarget = currencyAliasToName.get(toCurrency.toLowerCase());
                if (canonicalTarget == null) {
                    invalidRates.add(toCurrency);
                    issues.put("currencies." + currencyKey + ".exchange-rates." + toCurrency, "Currency not defined, removed");
                    continue;
                }
                if (canonicalTarget.equals(fromCurrency)) {
                    invalidRates.add(toCurrency);
                    issues.put("currencies." + currencyKey + ".exchange-rates." + toCurrency, "Self exchange rate is not needed, removed");
                    continue;
                }
                double rate = rates.getDouble(toCurrency, 0.0);

                // Validate rate value
                if (rate <= 0 || rate > 1_000_000 || Double.isNaN(rate) || Double.isInfinite(rate)) {
                    invalidRates.add(toCurrency);
                    issues.put("currencies." + currencyKey + ".exchange-rates." + toCurrency,
                            "Invalid rate " + rate + ", removed");
                    continue;
                }
                normalized.put(canonicalTarget, rate);
                if (!toCurrency.equals(canonicalTarget)) {
                    requiresRewrite = true;
                }
            }

            // Remove invalid rates
            for (String key : invalidRates) {
                rates.set(key, null);
                requiresRewrite = true;
            }

            if (!requiresRewrite) {
                continue;
            }

            for (String existing : new ArrayList<>(rates.getKeys(false))) {
                rates.set(existing, null);
            }
            for (Map.Entry<String, Double> entry : normalized.entrySet()) {
                rates.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Move legacy global exchange-rates entries to currencies.<key>.exchange-rates.
     */
    private void migrateLegacyExchangeRatesToCurrencies() {
        ConfigurationSection legacy = plugin.getConfig().getConfigurationSection("exchange-rates");
        if (legacy == null) return;

        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");
        if (currenciesSection == null) return;

        Map<String, String> currencyAliasToKey = new HashMap<>();
        for (String currencyKey : currenciesSection.getKeys(false)) {
            ConfigurationSection currencySection = currenciesSection.getConfigurationSection(currencyKey);
            if (currencySection == null) continue;
            String name = currencySection.getString("name", currencyKey).toLowerCase();
            currencyAliasToKey.put(currencyKey.toLowerCase(), currencyKey);
            currencyAliasToKey.put(name, currencyKey);
        }

        int moved = 0;
        for (String fromLegacy : legacy.getKeys(false)) {
            String fromKey = currencyAliasToKey.get(fromLegacy.toLowerCase());
            if (fromKey == null) continue;
            ConfigurationSection legacyRates = legacy.getConfigurationSection(fromLegacy);
            if (legacyRates == null) continue;

            for (String toLegacy : legacyRates.getKeys(false)) {
                String toKey = currencyAliasToKey.get(toLegacy.toLowerCase());
                if (toKey == null) continue;
                ConfigurationSection toCurrencySection = currenciesSection.getConfigurationSection(toKey);
                if (toCurrencySection == null) continue;
                String canonicalTo = toCurrencySection.getString("name", toKey).toLowerCase();

                String targetPath = "currencies." + fromKey + ".exchange-rates." + canonicalTo;
                if (plugin.getConfig().isSet(targetPath)) continue;

                plugin.getConfig().set(targetPath, legacyRates.getDouble(toLegacy));
                moved++;
            }
        }

        plugin.getConfig().set("exchange-rates", null);
        if (moved > 0) {
            issues.put("exchange-rates.migrated", "Migrated " + moved + " legacy exchange rate(s) to currencies.*.exchange-rates");
        } else {
            issues.put("exchange-rates.removed", "Removed legacy top-level exchange-rates section");
        }
    }

    /**
     * Create default dollars currency
     */
    private void createDefaultCurrency() {
        plugin.getConfig().set("currencies.dollars.name", "dollars");
        plugin.getConfig().set("currencies.dollars.symbol", "$");
        plugin.getConfig().set("currencies.dollars.display-name", "Dollars");
        plugin.getConfig().set("currencies.dollars.default", true);
        plugin.getConfig().set("currencies.dollars.starting-balance", 100.0);
    }

    /**
     * Build configuration cache for fast access
     */
    private void buildConfigCache() {
        configCache.put("language", plugin.getConfig().getString("language", "en"));
        configCache.put("database.type", plugin.getConfig().getString("database.type", "sqlite"));
        configCache.put("baltop-cache-duration", plugin.getConfig().getInt("baltop-cache-duration", 300));
        configCache.put("pay-cooldown", plugin.getConfig().getLong("pay-cooldown", 3L));
        configCache.put("transaction-log-enabled", plugin.getConfig().getBoolean("transaction-log-enabled", true));
        configCache.put("max-balance", plugin.getConfig().getDouble("max-balance", MAX_BALANCE));
        configCache.put("min-transaction", plugin.getConfig().getDouble("min-transaction", 0.01));
        configCache.put("exchange-fee-percentage", plugin.getConfig().getDouble("exchange-fee-percentage", 2.5));
    }

    /**
     * Attempt to recover from critical config errors
     */
    private void attemptConfigRecovery() {
        plugin.getLogger().warning("Attempting to recover configuration...");

        // Create fresh default config
        createDefaultConfig();
    }

    /**
     * Create default configuration structure
     */
    private void createDefaultConfig() {
        plugin.getLogger().info("Creating default configuration...");

        // This will use the default config.yml from resources
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
    }

    /**
     * Validate hostname format
     */
    private boolean isValidHostname(String hostname) {
        if (hostname.length() > 255) return false;

        // Simple hostname validation
        return hostname.matches("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?$") ||
                hostname.matches("^(\\d{1,3}\\.){3}\\d{1,3}$"); // IPv4
    }

    /**
     * Validate database name
     */
    private boolean isValidDatabaseName(String dbName) {
        if (dbName == null) return false;
        String trimmed = dbName.trim();
        if (trimmed.isEmpty() || !trimmed.equals(dbName) || trimmed.length() > 64) return false;

        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isISOControl(c) || c == '/' || c == '\\' || c == '\u0000') {
                return false;
            }
        }
        return true;
    }

    // ============================================
    // GETTERS & UTILITY METHODS
    // ============================================

    public boolean isConfigValid() {
        return configValid;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCachedValue(String key, T defaultValue) {
        Object value = configCache.get(key);
        return value != null ? (T) value : defaultValue;
    }

    public void invalidateCache() {
        configCache.clear();
    }

    public void reloadAndValidate() {
        plugin.reloadConfig();
        validateAndFix();
    }

    public Map<String, Object> getConfigCache() {
        return new HashMap<>(configCache);
    }

    public List<String> getIssues() {
        return new ArrayList<>(issues.values());
    }

    public int getIssueCount() {
        return issues.size();
    }
}
