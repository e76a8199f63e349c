/*
 * Stores per-currency player balances and a transaction log in one SQLite file, and runs each
 * operation as a CompletableFuture on the common pool. connect must succeed first: it opens the
 * single shared Connection and creates the tables, the indexes and any missing player name column,
 * and every later method uses that connection directly. All statement work synchronizes on one
 * lock object, so concurrent async tasks never interleave statements on the connection. Accounts
 * are read by UUID and, failing that, by a Discord ID from a users table or a connections hook;
 * rows found that way are rewritten with the UUID so later lookups hit directly.
 */
package relish.economy.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import relish.economy.RelishEconomy;
import relish.economy.database.schema.SchemaConfig;
import relish.economy.model.Account;
import relish.economy.model.TransactionEntry;
import relish.economy.model.TransactionSortMode;

/**
 * SQLite implementation for Economy database.
 */
public class SQLiteDatabase implements IDatabase {

    private final RelishEconomy plugin;
    /**
     * Supplies every table and column name, so the SQL in this class is assembled by string
     * concatenation and formatting from these names.
     */
    private final SchemaConfig schema;
    /**
     * Guards every use of connection. Java monitors are reentrant, so getDiscordId can take it
     * again while a caller such as getAccountLastModified already holds it.
     */
    private final Object lock = new Object();

    /**
     * Minimum gap between baltop warnings: 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long INVALID_BALTOP_UUID_WARN_COOLDOWN_MS = 30 * 60 * 1000L;
    /**
     * Static, so the throttle is shared by every instance; starting at 0 means the first warning
     * after startup always passes the cooldown check, since now minus 0 far exceeds it.
     */
    private static final AtomicLong lastInvalidBaltopUuidWarnMs = new AtomicLong(0L);

    /**
     * Assigned by connect and closed by disconnect; null before connect, so every query method
     * depends on connect having run first.
     */
    private Connection connection;

    public SQLiteDatabase(RelishEconomy plugin) {
        this.plugin = plugin;
        this.schema = new SchemaConfig(plugin);
    }

    @Override
    public boolean connect() {
        try {
            File dataFolder = plugin.getDataFolder();
            // mkdirs runs only when the folder is missing; if it fails, false is returned before
            // any driver work.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                plugin.getLogger().severe("Failed to create plugin data folder");
                return false;
            }

            File databaseFile = new File(dataFolder, "data.db");
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL;
            // a missing driver lands in the catch below as ClassNotFoundException.
            Class.forName("org.sqlite.JDBC");
            // The absolute path keeps the URL independent of the server's working directory.
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());

            // Schema setup runs on the new connection, and its SQLExceptions reach the same catch,
            // so a schema failure also makes connect return false.
            createTables();
            plugin.debug("Connected to SQLite database");
            plugin.debug("Database tables created and migrations applied");
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().severe("Failed to connect to SQLite database: " + e.getMessage());
            if (plugin.isDebugMode()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public void disconnect() {
        try {
            // The guard makes a repeat call, or a call made before connect, do nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.debug("Disconnected from SQLite database");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to disconnect from SQLite database: " + e.getMessage());
        }
    }

    /**
     * Get the raw connection.
     */
    public Connection getConnection() {
        // Same connection every method here uses; the code in this class only touches it while
        // holding lock.
        return connection;
    }

    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // WAL lets readers continue while a writer commits, and with WAL, synchronous=NORMAL
            // syncs to disk less often than FULL.
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA synchronous=NORMAL");

            // SQLite accepts WITHOUT ROWID only on a table that declares a PRIMARY KEY, so the
            // builder's statement must declare one and end at its closing parenthesis for this
            // suffix to attach.
            String createBalancesSql = schema.buildBalancesTableCreationSQLite() + " WITHOUT ROWID";
            String createTransactionsSql = schema.buildTransactionsTableCreationSQLite();

            stmt.execute(createBalancesSql);
            stmt.execute(createTransactionsSql);

            for (String indexSQL : schema.buildSQLiteIndexesForBalances()) {
                stmt.execute(indexSQL);
            }
            // IF NOT EXISTS lets connect run on every startup without failing on indexes that are
            // already there.
            stmt.execute(String.format(
                "CREATE INDEX IF NOT EXISTS idx_last_modified ON %s(%s)",
                schema.balancesTable, schema.balancesLastModified
            ));

            for (String indexSQL : schema.buildSQLiteIndexesForTransactions()) {
                stmt.execute(indexSQL);
            }
            // Composite indexes lead with currency or type and then timestamp, serving queries
            // that filter on the first column and order or range by time.
            stmt.execute(String.format(
                "CREATE INDEX IF NOT EXISTS idx_trans_currency_timestamp ON %s(%s, %s)",
                schema.transactionsTable, schema.transactionsCurrency, schema.transactionsTimestamp
            ));
            stmt.execute(String.format(
                "CREATE INDEX IF NOT EXISTS idx_trans_type_timestamp ON %s(%s, %s)",
                schema.transactionsTable, schema.transactionsType, schema.transactionsTimestamp
            ));
        }

        // Runs after the statement above is closed; it covers a balances table that exists without
        // the player name column, which loadAccount and saveAccount both name.
        ensurePlayerNameColumn();
    }

    @Override
    public CompletableFuture<Account> loadAccount(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            // Step 1: Get the discord_id for this player (if they have one linked)
            String discordId = getDiscordId(playerId);
            // The name is taken from the server first, so a name the server knows wins over one
            // stored in the rows.
            String playerName = resolveKnownPlayerName(playerId);

            // Step 2: Start with a fresh account already associated with the UUID
            Account account = new Account(playerId, playerName, discordId, true);

            // Step 3: Try to load by UUID first
            try {
                // Selects every currency row for this UUID, ordered by currency so balances are
                // applied in a fixed order.
                String balancesQuery = schema.query().selectFromBalances(
                schema.balancesCurrency + ", " + schema.balancesBalance + ", "
                    + schema.balancesPlayerName,
                schema.balancesUuid + " = ?") + " ORDER BY " + schema.balancesCurrency;

                plugin.debug("SQLite loadAccount: Query = " + balancesQuery);
                plugin.debug("SQLite loadAccount: UUID = " + playerId.toString());

                // The lock is held across the UUID read, the Discord read and the backfill, so no
                // other task's statements run between them.
                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(balancesQuery)) {
                        stmt.setString(1, playerId.toString());
                        try (ResultSet rs = stmt.executeQuery()) {
                            // The first row marks the account as existing; the do-while then
                            // processes that row before advancing.
                            if (rs.next()) {
                                account.setNewAccount(false);
                                plugin.debug("SQLite loadAccount: Found existing account for " + playerId);

                                do {
                                    String currency = rs.getString(schema.balancesCurrency);
                                    double balance = rs.getDouble(schema.balancesBalance);
                                    String dbPlayerName = rs.getString(schema.balancesPlayerName);

                                    // A stored name fills in only when the server supplied none;
                                    // after the first non-empty row sets it, later rows leave it
                                    // alone.
                                    if ((account.getPlayerName() == null || account.getPlayerName().isEmpty())
                                            && dbPlayerName != null && !dbPlayerName.isEmpty()) {
                                        account.setPlayerName(dbPlayerName);
                                    }
                                    plugin.debug("SQLite loadAccount: Currency=" + currency + ", Balance=" + balance);
                                    // One call per row, so a player with rows in two currencies
                                    // ends up with two balance entries.
                                    account.setBalance(currency, balance);
                                } while (rs.next());
                            } else {
                                plugin.debug("SQLite loadAccount: No data found for " + playerId + " - treating as new account");
                            }
                        }
                    }

                    // Step 4: If no records by UUID, try to fall back to discord_id if we have it
                    if (account.isNewAccount() && discordId != null && !discordId.isEmpty()) {
                        // Same columns, keyed by Discord ID; reached only when the UUID query
                        // returned no rows and a Discord ID is known.
                        String discordQuery = schema.query().selectFromBalances(
                            schema.balancesCurrency + ", " + schema.balancesBalance + ", "
                                + schema.balancesPlayerName,
                            schema.balancesDiscordId + " = ?") + " ORDER BY " + schema.balancesCurrency;

                        plugin.debug("SQLite loadAccount: Fallback query by discord_id for " + playerId + " -> " + discordId);

                        try (PreparedStatement stmt = connection.prepareStatement(discordQuery)) {
                            stmt.setString(1, discordId);
                            try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                    account.setNewAccount(false);
                                    plugin.debug("SQLite loadAccount: Found existing account by discord_id for " + playerId);
                                    do {
                                        String currency = rs.getString(schema.balancesCurrency);
                                        double balance = rs.getDouble(schema.balancesBalance);
                                        String dbPlayerName = rs.getString(schema.balancesPlayerName);

                                        if ((account.getPlayerName() == null || account.getPlayerName().isEmpty())
                                                && dbPlayerName != null && !dbPlayerName.isEmpty()) {
                                            account.setPlayerName(dbPlayerName);
                                        }
                                        plugin.debug("SQLite loadAccount: (discord_id) Currency=" + currency + ", Balance=" + balance);
                                        account.setBalance(currency, balance);
                                    } while (rs.next());
                                }
                            }
                        }

                        // Every row with this Discord ID gets the player's UUID and resolved name,
                        // so the next load finds them by UUID. Example: the UUID query finds
                        // nothing, the Discord query finds 2 currency rows, and both rows are
                        // updated.
                        if (!account.isNewAccount()) {
                            // Backfill UUID and player name on the rows found by discord_id
                            try (PreparedStatement update = connection.prepareStatement(
                                "UPDATE " + schema.balancesTable
                                    + " SET " + schema.balancesUuid + " = ?, "
                                    + schema.balancesPlayerName + " = ?"
                                    + " WHERE " + schema.balancesDiscordId + " = ?")) {
                                update.setString(1, playerId.toString());
                                update.setString(2, account.getPlayerName());
                                update.setString(3, discordId);
                                update.executeUpdate();
                                plugin.debug("SQLite loadAccount: Backfilled uuid for discord_id " + discordId);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load account for " + playerId + ": " + e.getMessage());
                if (plugin.isDebugMode()) {
                    e.printStackTrace();
                }
                // Not a new account: the future fails so nobody saves defaults over the stored balances
                throw new CompletionException(e);
            }

            plugin.debug("SQLite loadAccount: Returning account - isNew=" + account.isNewAccount() +
                ", balances=" + account.getAllBalances());

            return account;
        });
    }

    @Override
    public CompletableFuture<Void> saveAccount(Account account) {
        // Writes every currency balance of the account in one transaction; an account with no
        // balances writes nothing.
        return CompletableFuture.runAsync(() -> {
            UUID playerId = account.getPlayerId();
            String playerName = account.getPlayerName();
            String discordId = account.getDiscordId();

            // Only save if account has balances
            if (account.getAllBalances().isEmpty()) {
                plugin.debug("Account has no balances to save for " + playerId);
                return;
            }

            try {
                synchronized (lock) {
                    // With auto-commit off, all currency rows are committed together or, on error,
                    // none are.
                    connection.setAutoCommit(false);
                    try {
                        // %%s becomes %s after formatting, so SQLite receives
                        // strftime('%s','now'), the current Unix time in seconds, as the
                        // last-modified value. INSERT OR REPLACE deletes any row that conflicts on
                        // a unique or primary key before inserting, so saving the same key again
                        // overwrites rather than duplicates.
                        String balanceQuery = String.format(
                            "INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, strftime('%%s','now'))",
                            schema.balancesTable,
                            schema.balancesUuid,
                            schema.balancesPlayerName,
                            schema.balancesDiscordId,
                            schema.balancesCurrency,
                            schema.balancesBalance,
                            schema.balancesLastModified
                        );

                        try (PreparedStatement stmt = connection.prepareStatement(balanceQuery)) {
                            // One batch entry per currency, every entry carrying the same UUID,
                            // name and Discord ID.
                            for (Map.Entry<String, Double> entry : account.getAllBalances().entrySet()) {
                                stmt.setString(1, playerId.toString());
                                stmt.setString(2, playerName);
                                stmt.setString(3, discordId);
                                stmt.setString(4, entry.getKey());
                                stmt.setDouble(5, entry.getValue());
                                stmt.addBatch();
                            }
                            stmt.executeBatch();
                        }
                        
                        connection.commit();
                    } catch (SQLException e) {
                        // Undoes any part of the batch already applied, then rethrows to the outer
                        // handler.
                        connection.rollback();
                        throw e;
                    } finally {
                        // Restores auto-commit even on failure, because every other method relies
                        // on the shared connection committing each statement by itself.
                        connection.setAutoCommit(true);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save account for " + account.getPlayerId() + ": " + e.getMessage());
                // Rethrowing makes the returned future complete exceptionally, so callers can see
                // the save failed.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Adds the player name column as TEXT when the balances table lacks it.
     */
    private void ensurePlayerNameColumn() {
        if (hasColumn(schema.balancesTable, schema.balancesPlayerName)) {
            return;
        }

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(String.format(
                "ALTER TABLE %s ADD COLUMN %s TEXT",
                schema.balancesTable,
                schema.balancesPlayerName
            ));
            plugin.debug("Added missing player_name column to balances table");
        } catch (SQLException e) {
            // The failure is only logged at debug level, and connect still reports success.
            plugin.debug("Could not add player_name column: " + e.getMessage());
        }
    }

    private boolean hasColumn(String table, String column) {
        String query = "PRAGMA table_info(" + table + ")";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String name = rs.getString("name");
                // Compared ignoring case, since SQLite treats column names case-insensitively.
                if (name != null && name.equalsIgnoreCase(column)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            // A failed inspection reports false, so ensurePlayerNameColumn then attempts the ALTER
            // and logs if that fails too.
            plugin.debug("Could not inspect table schema for " + table + ": " + e.getMessage());
        }
        return false;
    }

    @Override
    public CompletableFuture<Long> getAccountLastModified(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Try by UUID first
                String query = "SELECT MAX(" + schema.balancesLastModified + ") as last_mod FROM " + schema.balancesTable + " WHERE " + schema.balancesUuid + " = ?";
                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, playerId.toString());
                        try (ResultSet rs = stmt.executeQuery()) {
                            // An aggregate without GROUP BY returns one row even when nothing
                            // matches; MAX is then NULL, getLong gives 0 and wasNull is true, so
                            // control falls through to the Discord ID lookup.
                            if (rs.next()) {
                                long lastMod = rs.getLong("last_mod");
                                if (!rs.wasNull()) {
                                    return lastMod;
                                }
                            } else {
                                return null;
                            }
                        }
                    }

                    // Fall back to discord_id if UUID lookup didn't find anything
                    String discordId = getDiscordId(playerId);
                    if (discordId != null && !discordId.isEmpty()) {
                        String fallbackSql = "SELECT MAX(" + schema.balancesLastModified + ") as last_mod FROM " + schema.balancesTable + " WHERE " + schema.balancesDiscordId + " = ?";
                        try (PreparedStatement fallbackStmt = connection.prepareStatement(fallbackSql)) {
                            fallbackStmt.setString(1, discordId);
                            try (ResultSet fallbackRs = fallbackStmt.executeQuery()) {
                                if (fallbackRs.next()) {
                                    long fallbackLastMod = fallbackRs.getLong("last_mod");
                                    if (!fallbackRs.wasNull()) {
                                        return fallbackLastMod;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // The error is logged and the future completes with null, the same result as no
                // stored data.
                plugin.getLogger().severe("Failed to get last modified for " + playerId + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * Tries the online player, then the server's offline record; an empty name counts as unknown,
     * and null is returned when neither has one.
     */
    private String resolveKnownPlayerName(UUID playerId) {
        Player online = plugin.getServer().getPlayer(playerId);
        if (online != null && online.getName() != null && !online.getName().isEmpty()) {
            return online.getName();
        }

        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(playerId);
        if (offline.getName() != null && !offline.getName().isEmpty()) {
            return offline.getName();
        }

        return null;
    }

    @Override
    public CompletableFuture<Map<UUID, Double>> getTopBalances(String currency, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // LinkedHashMap keeps insertion order, so the map iterates richest first, matching the
            // ORDER BY ... DESC.
            Map<UUID, Double> topBalances = new LinkedHashMap<>();
            int invalidUuidCount = 0;

            try {
                // Only positive balances with non-null, non-blank UUIDs are selected; LIMIT is
                // bound as the second parameter.
                String query = schema.query().selectFromBalances(
                    schema.balancesUuid + ", " + schema.balancesBalance,
                    schema.balancesCurrency + " = ? AND "
                            + schema.balancesBalance + " > 0 AND "
                            + schema.balancesUuid + " IS NOT NULL AND TRIM("
                            + schema.balancesUuid + ") <> ''"
            ) + " ORDER BY " + schema.balancesBalance + " DESC LIMIT ?";

                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, currency);
                        stmt.setInt(2, limit);

                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                String uuidStr = rs.getString(schema.balancesUuid);

                                // The SQL already filters null and blank values, but SQLite's TRIM
                                // strips only spaces, while isBlank also catches other whitespace.
                                if (uuidStr == null || uuidStr.isBlank()) {
                                    invalidUuidCount++;
                                    continue;
                                }

                                // Text that UUID.fromString rejects skips that row and counts it
                                // instead of failing the whole list. Skipped rows still use up the
                                // LIMIT, so limit 10 with one bad row yields 9 entries.
                                try {
                                    UUID playerId = UUID.fromString(uuidStr);
                                    double balance = rs.getDouble(schema.balancesBalance);
                                    topBalances.put(playerId, balance);
                                } catch (IllegalArgumentException e) {
                                    invalidUuidCount++;
                                    if (plugin.isDebugMode()) {
                                        plugin.debug("Invalid UUID in baltop (skipped): " + uuidStr);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // On an error partway through, entries already read are still returned.
                plugin.getLogger().severe("Failed to fetch top balances: " + e.getMessage());
            }

            // Runs after the lock is released, once per call, with the total skipped count.
            warnInvalidBaltopUuidsThrottled(currency, invalidUuidCount);

            return topBalances;
        });
    }

    private void warnInvalidBaltopUuidsThrottled(String currency, int invalidCount) {
        if (invalidCount <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        long last = lastInvalidBaltopUuidWarnMs.get();
        // If two threads both see the cooldown elapsed, only one compareAndSet succeeds, so at
        // most one warning per window; the other falls to the debug branch. Example: last warning
        // at 0, a call at 1,000,000 ms only debugs; a call at 1,800,000 warns and stores that
        // time.
        if (now - last >= INVALID_BALTOP_UUID_WARN_COOLDOWN_MS && lastInvalidBaltopUuidWarnMs.compareAndSet(last, now)) {
            plugin.getLogger().warning(
                "Baltop skipped " + invalidCount + " row(s) with invalid UUID(s) for currency '" + currency + "'. "
                    + "This usually means corrupted data in the balances table (null/blank/non-UUID)."
            );
        } else if (plugin.isDebugMode()) {
            plugin.debug("Baltop skipped " + invalidCount + " invalid UUID row(s) for currency '" + currency + "'.");
        }
    }

    /**
     * Get Discord ID for a player.
     * First attempts to fetch from the users table, falls back to the RelishConnections hook if unavailable.
     * 
     * @param playerId The UUID of the player
     * @return The Discord ID, or null if not found
     */
    private String getDiscordId(UUID playerId) {
        // createTables does not create the users table, so when it is absent the query throws, the
        // error is logged at debug, and the hook is tried instead.
        try {
            // Try to fetch from users table first
            String query = "SELECT discord_id FROM users WHERE uuid = ?";
            synchronized (lock) {
                try (PreparedStatement stmt = connection.prepareStatement(query)) {
                    stmt.setString(1, playerId.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        // Only the first matching row is considered, and an empty value counts as
                        // no link.
                        if (rs.next()) {
                            String discordId = rs.getString("discord_id");
                            if (discordId != null && !discordId.isEmpty()) {
                                return discordId;
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Table might not exist
            plugin.debug("Could not fetch discord_id from users table for " + playerId + ": " + e.getMessage());
        }
        
        // Fallback: try to get from RelishConnections hook if available
        if (plugin.getRelishConnectionsHook() != null && plugin.getRelishConnectionsHook().isEnabled()) {
            // Reached when the table lookup fails or finds nothing; the lock taken above has
            // already been released by this point.
            String fetchedDiscordId = plugin.getRelishConnectionsHook().getDiscordId(playerId);
            if (fetchedDiscordId != null && !fetchedDiscordId.isEmpty()) {
                plugin.debug("Fetched discord_id from RelishConnections for " + playerId + ": " + fetchedDiscordId);
                return fetchedDiscordId;
            }
        }
        
        return null;
    }

    @Override
    public CompletableFuture<Double> getTotalInCirculation(String currency) {
        return CompletableFuture.supplyAsync(() -> {
            // Check cache first
            Double cached = plugin.getCacheManager().getCirculation(currency);
            if (cached != null) {
                return cached;
            }

            try {
                // Only positive balances are summed, so negative balances never lower the total.
                String query = "SELECT SUM(" + schema.balancesBalance + ") as total FROM " + schema.balancesTable +
                              " WHERE " + schema.balancesCurrency + " = ? AND " + schema.balancesBalance + " > 0";
                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, currency);

                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                // SUM over no rows is NULL, which getDouble reads as 0.0, and that
                                // 0.0 is cached like any other total.
                                double total = rs.getDouble("total");
                                plugin.getCacheManager().cacheCirculation(currency, total);
                                return total;
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // After an error, 0.0 is returned without being cached, so the next call queries
                // again.
                plugin.getLogger().severe("Failed to calculate total in circulation: " + e.getMessage());
            }
            return 0.0;
        });
    }

    @Override
    public CompletableFuture<Integer> resetCurrency(String currency) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Deletes the row for this currency of every player, not just one account.
                String query = schema.query().deleteFromBalances(
                    schema.balancesCurrency + " = ?"
                );

                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, currency);

                        int affected = stmt.executeUpdate();
                        plugin.debug("Reset currency '" + currency + "': removed " + affected + " player balance(s)");

                        // Invalidate all caches after reset
                        plugin.getCacheManager().invalidateAll();

                        return affected;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to reset currency '" + currency + "': " + e.getMessage());
                // On failure, 0 is returned, the same value as a reset that removed no rows.
                return 0;
            }
        });
    }

    @Override
    public CompletableFuture<Void> logTransaction(
        UUID playerId,
        String discordId,
        String currency,
        double amount,
        double oldBalance,
        double newBalance,
        String type,
        String reason
    ) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Binds eight columns; no id or timestamp value is supplied by this statement.
                String query = String.format(
                    "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    schema.transactionsTable,
                    schema.transactionsUuid,
                    schema.transactionsDiscordId,
                    schema.transactionsCurrency,
                    schema.transactionsAmount,
                    schema.transactionsOldBalance,
                    schema.transactionsNewBalance,
                    schema.transactionsType,
                    schema.transactionsReason
                );

                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, playerId.toString());
                        stmt.setString(2, discordId);
                        stmt.setString(3, currency);
                        stmt.setDouble(4, amount);
                        stmt.setDouble(5, oldBalance);
                        stmt.setDouble(6, newBalance);
                        stmt.setString(7, type);
                        stmt.setString(8, reason);

                        stmt.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                // Errors are only logged; the future still completes normally.
                plugin.getLogger().severe("Failed to log transaction: " + e.getMessage());
            }
        });
    }

    @Override
    public CompletableFuture<List<TransactionEntry>> getTransactions(UUID playerId, int limit, int offset, TransactionSortMode sortMode) {
        return CompletableFuture.supplyAsync(() -> {
            List<TransactionEntry> entries = new ArrayList<>();
            // Clamping means limit 0 becomes 1 and offset -5 becomes 0, so SQLite never receives a
            // negative LIMIT, which it would read as no limit.
            int safeLimit = Math.max(1, limit);
            int safeOffset = Math.max(0, offset);
            try {
                // The ORDER BY text comes only from the fixed cases in buildTransactionOrderBy, so
                // no caller text is placed in the SQL.
                String orderBy = buildTransactionOrderBy(sortMode);
                String query = String.format(
                        "SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ? ORDER BY %s LIMIT ? OFFSET ?",
                        schema.transactionsCurrency,
                        schema.transactionsAmount,
                        schema.transactionsOldBalance,
                        schema.transactionsNewBalance,
                        schema.transactionsType,
                        schema.transactionsReason,
                        schema.transactionsTimestamp,
                        schema.transactionsTable,
                        schema.transactionsUuid,
                        orderBy
                );

                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, playerId.toString());
                        // Parameters 2 and 3 bind LIMIT and OFFSET; for example, page 3 with 10
                        // per page needs offset 20.
                        stmt.setInt(2, safeLimit);
                        stmt.setInt(3, safeOffset);

                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                entries.add(new TransactionEntry(
                                        rs.getString(schema.transactionsCurrency),
                                        rs.getDouble(schema.transactionsAmount),
                                        rs.getDouble(schema.transactionsOldBalance),
                                        rs.getDouble(schema.transactionsNewBalance),
                                        rs.getString(schema.transactionsType),
                                        rs.getString(schema.transactionsReason),
                                        parseTimestamp(rs.getString(schema.transactionsTimestamp))
                                ));
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // After an error, rows already read are still returned.
                plugin.getLogger().severe("Failed to fetch transaction history for " + playerId + ": " + e.getMessage());
            }

            return entries;
        });
    }

    /**
     * A null mode is treated as NEWEST. The id tiebreak gives rows with equal timestamps a fixed
     * order, so OFFSET paging neither repeats nor skips them. The amount modes rank by magnitude,
     * so -50 sorts above +20 under HIGHEST_AMOUNT, with ties shown newest first.
     */
    private String buildTransactionOrderBy(TransactionSortMode sortMode) {
        return switch (sortMode == null ? TransactionSortMode.NEWEST : sortMode) {
            case NEWEST -> String.format("%s DESC, %s DESC", schema.transactionsTimestamp, schema.transactionsId);
            case OLDEST -> String.format("%s ASC, %s ASC", schema.transactionsTimestamp, schema.transactionsId);
            case HIGHEST_AMOUNT -> String.format("ABS(%s) DESC, %s DESC, %s DESC", schema.transactionsAmount, schema.transactionsTimestamp, schema.transactionsId);
            case LOWEST_AMOUNT -> String.format("ABS(%s) ASC, %s DESC, %s DESC", schema.transactionsAmount, schema.transactionsTimestamp, schema.transactionsId);
        };
    }

    @Override
    public CompletableFuture<Integer> getTransactionCount(UUID playerId) {
        // COUNT(*) always yields one row, so the 0 at the end is returned only after an error.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String query = String.format(
                        "SELECT COUNT(*) FROM %s WHERE %s = ?",
                        schema.transactionsTable,
                        schema.transactionsUuid
                );

                synchronized (lock) {
                    try (PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setString(1, playerId.toString());

                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                return rs.getInt(1);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to count transaction history for " + playerId + ": " + e.getMessage());
            }

            return 0;
        });
    }

    /**
     * A blank value becomes the current time. Timestamp.valueOf expects yyyy-[m]m-[d]d
     * hh:mm:ss[.f...]; text it rejects, such as a value without seconds or one already using T, is
     * retried as ISO after replacing the space with T. If that also fails, the current time is
     * used, so an entry never gets a null time.
     */
    private LocalDateTime parseTimestamp(String rawTimestamp) {
        if (rawTimestamp == null || rawTimestamp.isBlank()) {
            return LocalDateTime.now();
        }

        try {
            return Timestamp.valueOf(rawTimestamp).toLocalDateTime();
        } catch (IllegalArgumentException ignored) {
            try {
                return LocalDateTime.parse(rawTimestamp.replace(' ', 'T'));
            } catch (Exception ignoredAgain) {
                return LocalDateTime.now();
            }
        }
    }
}
