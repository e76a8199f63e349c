/*
 * Copies positive balances held by another economy's stored data into one currency of this plugin,
 * off the calling thread. migrate resolves the target currency and picks a reader by source name.
 * The reader returns a map from player UUID to amount, and migrate then loads each account,
 * overwrites that currency's balance, saves it, and counts successes and failures. The six readers
 * share one interface and differ only in where they read from: per-player YAML files, one YAML
 * file, or an SQLite database queried over JDBC. After the loop the whole cache is invalidated and
 * an immutable result with a flag, counts and a message is returned.
 */
package relish.economy.migration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

public class DataMigrator {

    /**
     * Passed to every reader that getAdapter builds; it supplies the logger, the server's world
     * container, the managers and the database.
     */
    private final RelishEconomy plugin;

    public DataMigrator(RelishEconomy plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Runs on the common ForkJoin pool because supplyAsync gets no executor. An unknown currency,
     * an unknown source, empty data or a throwing reader each come back as a MigrationResult with
     * success false and zero counts, not as an exceptional future. sourcePlugin must be non-null,
     * because getAdapter calls toLowerCase on it outside the try.
     */
    public CompletableFuture<MigrationResult> migrate(String sourcePlugin, String targetCurrency) {
        return CompletableFuture.supplyAsync(() -> {
            plugin.getLogger().info("Starting migration from " + sourcePlugin + " to currency: " + targetCurrency);

            // Checked before the reader is chosen, so an unknown currency is reported even when
            // the source name is also unsupported.
            Currency currency = plugin.getCurrencyManager().getCurrency(targetCurrency);
            if (currency == null) {
                return new MigrationResult(false, 0, 0, "Currency not found: " + targetCurrency);
            }

            // getAdapter is the only place that ties a source name to a reader, so adding a source
            // means adding a case there.
            MigrationAdapter adapter = getAdapter(sourcePlugin);
            if (adapter == null) {
                return new MigrationResult(false, 0, 0, "Unsupported plugin: " + sourcePlugin);
            }

            try {
                Map<UUID, Double> balances = adapter.extractBalances();
                
                // A missing source file and a source with no positive balances look the same here,
                // because the readers return an empty map in both cases.
                if (balances.isEmpty()) {
                    return new MigrationResult(false, 0, 0, "No data found in " + sourcePlugin);
                }

                plugin.getLogger().info("Found " + balances.size() + " accounts to migrate");

                // The counters are atomic because the lambdas below can only capture effectively
                // final variables and may run on another thread.
                AtomicInteger success = new AtomicInteger(0);
                AtomicInteger failed = new AtomicInteger(0);

                for (Map.Entry<UUID, Double> entry : balances.entrySet()) {
                    try {
                        // Entries are migrated one at a time, since each chain is joined before
                        // the next starts. setBalance replaces any existing amount in that
                        // currency rather than adding to it. The save is joined inside the
                        // callback, so success is counted only after the save finishes.
                        plugin.getAccountManager().getAccount(entry.getKey())
                            .thenAccept(account -> {
                                account.setBalance(currency.getName(), entry.getValue());
                                plugin.getDatabase().saveAccount(account).join();
                                success.incrementAndGet();
                            })
                            .exceptionally(ex -> {
                                failed.incrementAndGet();
                                plugin.debug("Failed to migrate balance for UUID " + entry.getKey() + ": " + ex.getMessage());
                                return null;
                            })
                            .join();
                    } catch (Exception e) {
                        failed.incrementAndGet();
                        plugin.debug("Failed to migrate balance for UUID " + entry.getKey() + ": " + e.getMessage());
                    }
                }
                
                // Runs only after every entry has finished, since each chain was joined, and
                // clears the whole cache rather than only the migrated accounts.
                plugin.getCacheManager().invalidateAll();

                String message = "Migration complete! Migrated " + success.get() + " accounts, " + failed.get() + " failed";
                // success is true once the loop completes, even if every entry failed, so callers
                // must check getFailed. Example: 10 entries with 2 failures give migrated 8 and
                // failed 2.
                return new MigrationResult(true, success.get(), failed.get(), message);

            } catch (Exception e) {
                // Reached mainly when a reader throws, for example an SQL error while opening or
                // querying a database. The per-entry catch keeps account errors from reaching this
                // point.
                return new MigrationResult(false, 0, 0, "Migration failed: " + e.getMessage());
            }
        });
    }

    /**
     * Matches the name case-insensitively against six fixed keys and builds a new reader on each
     * call. Any other name yields null, which migrate reports as unsupported.
     */
    private MigrationAdapter getAdapter(String sourcePlugin) {
        switch (sourcePlugin.toLowerCase()) {
            case "essentials":
                return new EssentialsAdapter(this.plugin);
            case "cmi":
                return new CMIAdapter(this.plugin);
            case "tokenmanager":
                return new TokenManagerAdapter(this.plugin);
            case "playerpoints":
                return new PlayerPointsAdapter(this.plugin);
            case "coinsapi":
                return new CoinsAPIAdapter(this.plugin);
            case "gemseconomy":
                return new GemsEconomyAdapter(this.plugin);
            default:
                return null;
        }
    }

    /**
     * Every reader returns a map from UUID to amount, or an empty map when its source is absent.
     * It may throw, and migrate turns that into a failed result.
     */
    private interface MigrationAdapter {
        Map<UUID, Double> extractBalances() throws Exception;
    }

    /**
     * Reads one YAML file per player from a userdata folder, where each file name is the player's
     * UUID.
     */
    private static class EssentialsAdapter implements MigrationAdapter {
        private final RelishEconomy plugin;

        EssentialsAdapter(RelishEconomy plugin) {
            this.plugin = plugin;
        }

        @Override
        public Map<UUID, Double> extractBalances() throws Exception {
            Map<UUID, Double> balances = new HashMap<>();
            // The path is resolved against the world container directory, not this plugin's data
            // folder.
            File userdataFolder = new File(plugin.getServer().getWorldContainer(), "plugins/Essentials/userdata");
            
            if (!userdataFolder.exists()) {
                plugin.debug("Essentials userdata folder not found");
                return balances;
            }

            File[] userFiles = userdataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
            // listFiles returns null when the path isn't a directory or can't be read, so this
            // guard keeps the loop from throwing.
            if (userFiles == null) return balances;

            for (File userFile : userFiles) {
                try {
                    // Stripping the extension leaves the UUID text. A name that isn't a valid UUID
                    // makes fromString throw, and the catch skips that file.
                    String uuidStr = userFile.getName().replace(".yml", "");
                    UUID uuid = UUID.fromString(uuidStr);
                    
                    FileConfiguration userData = YamlConfiguration.loadConfiguration(userFile);
                    // A missing money key yields 0.0, which the check below drops along with
                    // negative amounts.
                    double balance = userData.getDouble("money", 0.0);
                    
                    if (balance > 0) {
                        balances.put(uuid, balance);
                    }
                } catch (Exception e) {
                    // A bad file is logged at debug level and skipped, so the remaining files
                    // still load.
                    plugin.debug("Failed to read Essentials data from " + userFile.getName());
                }
            }
            return balances;
        }
    }

    /**
     * Reads uuid and balance columns from a users table in an SQLite file. The query already keeps
     * only positive balances, so no Java-side check follows.
     */
    private static class CMIAdapter implements MigrationAdapter {
        private final RelishEconomy plugin;

        CMIAdapter(RelishEconomy plugin) {
            this.plugin = plugin;
        }

        @Override
        public Map<UUID, Double> extractBalances() throws Exception {
            Map<UUID, Double> balances = new HashMap<>();
            File databaseFile = new File(plugin.getServer().getWorldContainer(), "plugins/CMI/data.sqlite");

            if (!databaseFile.exists()) {
                plugin.debug("CMI database file not found");
                return balances;
            }
            // If no SQLite JDBC driver is on the classpath, getConnection throws, and migrate
            // reports that as a failed migration.
            try (java.sql.Connection conn = java.sql.DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath())) {
                String query = "SELECT uuid, balance FROM users WHERE balance > 0";
                try (java.sql.Statement stmt = conn.createStatement();
                     java.sql.ResultSet rs = stmt.executeQuery(query)) {
                    
                    while (rs.next()) {
                        try {
                            // A null or malformed uuid column makes fromString throw, and that row
                            // alone is skipped by the catch.
                            String uuidStr = rs.getString("uuid");
                            UUID uuid = UUID.fromString(uuidStr);
                            double balance = rs.getDouble("balance");
                            balances.put(uuid, balance);
                        } catch (Exception e) {
                            plugin.debug("Failed to parse CMI data: " + e.getMessage());
                        }
                    }
                }
            }

            return balances;
        }
    }

    /**
     * Reads a single YAML file whose top-level keys are UUIDs and whose values are the amounts.
     */
    private static class TokenManagerAdapter implements MigrationAdapter {
        private final RelishEconomy plugin;

        TokenManagerAdapter(RelishEconomy plugin) {
            this.plugin = plugin;
        }

        @Override
        public Map<UUID, Double> extractBalances() throws Exception {
            Map<UUID, Double> balances = new HashMap<>();
            File dataFile = new File(plugin.getServer().getWorldContainer(), "plugins/TokenManager/data.yml");

            if (!dataFile.exists()) {
                plugin.debug("TokenManager data file not found");
                return balances;
            }

            FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile);

            // getKeys(false) lists only top-level keys. A key that isn't a UUID is skipped through
            // the catch.
            for (String key : data.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    // A key whose value isn't a number reads as 0.0 and is then dropped by the
                    // positive check.
                    double balance = data.getDouble(key, 0.0);

                    if (balance > 0) {
                        balances.put(uuid, balance);
                    }
                } catch (Exception e) {
                    plugin.debug("Failed to parse TokenManager data for key: " + key);
                }
            }
            return balances;
        }
    }

    /**
     * Rows are keyed by player name, not UUID, so each name is resolved through the server's
     * offline-player lookup.
     */
    private static class PlayerPointsAdapter implements MigrationAdapter {
        private final RelishEconomy plugin;

        PlayerPointsAdapter(RelishEconomy plugin) {
            this.plugin = plugin;
        }

        @Override
        public Map<UUID, Double> extractBalances() throws Exception {
            Map<UUID, Double> balances = new HashMap<>();
            File databaseFile = new File(plugin.getServer().getWorldContainer(), "plugins/PlayerPoints/storage.sqlite");

            if (!databaseFile.exists()) {
                plugin.debug("PlayerPoints database not found");
                return balances;
            }

            try (java.sql.Connection conn = java.sql.DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath())) {
                String query = "SELECT playername, points FROM playerpoints WHERE points > 0";
                try (java.sql.Statement stmt = conn.createStatement();
                     java.sql.ResultSet rs = stmt.executeQuery(query)) {
                    while (rs.next()) {
                        try {
                            String playerName = rs.getString("playername");
                            org.bukkit.OfflinePlayer player = org.bukkit.Bukkit.getOfflinePlayer(playerName);
                            
                            // Only names the server has seen before are kept. Other names are
                            // dropped without a log line, so they count as neither migrated nor
                            // failed.
                            if (player.hasPlayedBefore()) {
                                double points = rs.getDouble("points");
                                // If two names resolve to the same UUID, put keeps the later row's
                                // amount.
                                balances.put(player.getUniqueId(), points);
                            }
                        } catch (Exception e) {
                            plugin.debug("Failed to parse PlayerPoints data: " + e.getMessage());
                        }
                    }
                }
            }
            return balances;
        }
    }

    /**
     * Uses the same single-file layout as the reader above, but each amount sits under a coins
     * child of the UUID's section.
     */
    private static class CoinsAPIAdapter implements MigrationAdapter {
        private final RelishEconomy plugin;

        CoinsAPIAdapter(RelishEconomy plugin) {
            this.plugin = plugin;
        }

        @Override
        public Map<UUID, Double> extractBalances() throws Exception {
            Map<UUID, Double> balances = new HashMap<>();
            File dataFile = new File(plugin.getServer().getWorldContainer(), "plugins/CoinsAPI/data.yml");

            if (!dataFile.exists()) {
                plugin.debug("CoinsAPI data file not found");
                return balances;
            }

            FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile);

            for (String key : data.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    // For a section keyed by a UUID the path read is that UUID followed by .coins.
                    // A missing path gives 0.0 and is dropped.
                    double balance = data.getDouble(key + ".coins", 0.0);

                    if (balance > 0) {
                        balances.put(uuid, balance);
                    }
                } catch (Exception e) {
                    plugin.debug("Failed to parse CoinsAPI data for key: " + key);
                }
            }

            return balances;
        }
    }

    /**
     * Uses the same query shape as the users-table reader, but on an accounts table in a data.db
     * SQLite file.
     */
    private static class GemsEconomyAdapter implements MigrationAdapter {
        private final RelishEconomy plugin;

        GemsEconomyAdapter(RelishEconomy plugin) {
            this.plugin = plugin;
        }

        @Override
        public Map<UUID, Double> extractBalances() throws Exception {
            Map<UUID, Double> balances = new HashMap<>();
            File databaseFile = new File(plugin.getServer().getWorldContainer(), "plugins/GemsEconomy/data.db");

            if (!databaseFile.exists()) {
                plugin.debug("GemsEconomy database not found");
                return balances;
            }

            try (java.sql.Connection conn = java.sql.DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath())) {
                String query = "SELECT uuid, balance FROM accounts WHERE balance > 0";
                try (java.sql.Statement stmt = conn.createStatement();
                     java.sql.ResultSet rs = stmt.executeQuery(query)) {
                    
                    while (rs.next()) {
                        try {
                            String uuidStr = rs.getString("uuid");
                            UUID uuid = UUID.fromString(uuidStr);
                            double balance = rs.getDouble("balance");
                            balances.put(uuid, balance);
                        } catch (Exception e) {
                            plugin.debug("Failed to parse GemsEconomy data: " + e.getMessage());
                        }
                    }
                }
            }

            return balances;
        }
    }

    /**
     * Every early exit in migrate sets migrated and failed to 0 and puts the reason in message.
     */
    public static class MigrationResult {
        private final boolean success;
        private final int migrated;
        private final int failed;
        private final String message;

        public MigrationResult(boolean success, int migrated, int failed, String message) {
            this.success = success;
            this.migrated = migrated;
            this.failed = failed;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getMigrated() {
            return migrated;
        }

        public int getFailed() {
            return failed;
        }

        public String getMessage() {
            return message;
        }
    }
}
