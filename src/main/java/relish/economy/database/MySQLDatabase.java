/*
 * Keeps per-player, per-currency balances and a transaction log in MySQL through a pooled
 * connection. connect() must run first: it builds the pool with SSL driver settings read from
 * config, creates both tables, and brings existing columns and an index up to the expected shape.
 * Account, balance and history operations each return a CompletableFuture and do their JDBC work
 * on another thread. A single-account load looks rows up by UUID and, when none exist, by a
 * Discord ID taken from a users table or an external hook, then rewrites the matched rows with the
 * UUID. Saves upsert all of an account's balances in one transaction.
 */
package relish.economy.database;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import relish.economy.RelishEconomy;
import relish.economy.database.schema.SchemaConfig;
import relish.economy.model.Account;
import relish.economy.model.TransactionEntry;
import relish.economy.model.TransactionSortMode;

/**
 * MySQL database implementation with HikariCP connection pooling.
 *
 * <p>Supports error handling and connection management.</p>
 */
public class MySQLDatabase implements IDatabase {

    private final RelishEconomy plugin;
    /**
     * Most table and column names below come from this object's fields. The users-table lookups
     * near the end are the exception: they use the fixed names users, uuid and discord_id.
     */
    private final SchemaConfig schema;

    // Throttle warnings for corrupted baltop rows (prevents console spam)
    private static final long INVALID_BALTOP_UUID_WARN_COOLDOWN_MS = 1_800_000L; // 30 minutes
    /**
     * Static, so one throttle window is shared by every instance. It starts at 0, which makes the
     * very first invalid-row warning always pass the cooldown test, because now minus 0 is far
     * above 30 minutes.
     */
    private static final AtomicLong lastInvalidBaltopUuidWarnMs = new AtomicLong(0);

    /**
     * Stays null until connect() assigns it. Every query method, getDiscordId included, borrows
     * connections from it, so all of them depend on connect() having run.
     */
    private ConnectionPool connectionPool;

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;

    public MySQLDatabase(RelishEconomy plugin, String host, int port, String database,
                         String username, String password) {
        this.plugin = plugin;
        this.schema = new SchemaConfig(plugin);
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    /**
     * Only a SQLException is caught, whether it comes from opening the first connection or from
     * the CREATE statements, and it turns into false. Column and index migrations catch their own
     * errors, so they never make this return false.
     */
    @Override
    public boolean connect() {
        try {
            // Use HikariCP connection pool
            connectionPool = new ConnectionPool(
                    "mysql",
                    host,
                    port,
                    database,
                    username,
                    password,
                    buildMysqlJdbcParams()
            );

            // This connection is used only for schema setup. Try-with-resources hands it back to
            // the pool before true is returned.
            try (Connection conn = connectionPool.getConnection()) {
                // Create tables if they don't exist
                createTables(conn);

                plugin.debug("Connected to MySQL with HikariCP connection pool");
                plugin.debug("Database tables created and migrations applied");
                return true;
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to connect to MySQL database: " + e.getMessage());
            if (plugin.isDebugMode()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Builds the extra driver settings from database.mysql. For example, use-ssl true with no ssl
     * section yields only useSSL=true. With ssl.enabled true and mode " verify_ca ", the map gets
     * useSSL=true, sslMode=VERIFY_CA, verifyServerCertificate=false, plus any store entries. The
     * LinkedHashMap keeps keys in the order they are put.
     */
    private Map<String, String> buildMysqlJdbcParams() {
        Map<String, String> params = new LinkedHashMap<>();

        ConfigurationSection mysql = plugin.getConfig().getConfigurationSection("database.mysql");

        // Flat "use-ssl" option.
        boolean useSsl = mysql != null && mysql.getBoolean("use-ssl", false);

        // Structured "ssl" section.
        ConfigurationSection ssl = mysql != null ? mysql.getConfigurationSection("ssl") : null;
        // Only the structured section adds mode, verification and key-store settings. The flat
        // use-ssl flag on its own changes nothing but useSSL.
        boolean sslEnabled = ssl != null && ssl.getBoolean("enabled", false);

        // SSL is on if either option enables it.
        boolean effectiveSsl = useSsl || sslEnabled;
        params.put("useSSL", String.valueOf(effectiveSsl));

        if (sslEnabled) {
            String mode = ssl.getString("mode", "");
            if (mode != null && !mode.isBlank()) {
                // Locale.ROOT keeps upper-casing independent of the server's default locale, so a
                // letter such as i always maps to I.
                params.put("sslMode", mode.trim().toUpperCase(Locale.ROOT));
            }

            // Set explicitly on every SSL-enabled connection and false unless configured, so
            // certificate checking must be turned on in config.
            boolean verifyServerCertificate = ssl.getBoolean("verify-server-certificate", false);
            params.put("verifyServerCertificate", String.valueOf(verifyServerCertificate));

            putStoreParams(
                    params,
                    "trustCertificateKeyStoreUrl",
                    "trustCertificateKeyStorePassword",
                    ssl.getString("truststore-path", ""),
                    ssl.getString("truststore-password", "")
            );

            putStoreParams(
                    params,
                    "clientCertificateKeyStoreUrl",
                    "clientCertificateKeyStorePassword",
                    ssl.getString("keystore-path", ""),
                    ssl.getString("keystore-password", "")
            );
        }

        return params;
    }

    /**
     * A blank path adds nothing at all, and any password given with it is dropped as well. A path
     * that already starts with file: is used as it is. Any other path goes through File.toURI, so
     * a relative path such as certs/trust.jks becomes an absolute file: URI, resolved against the
     * process working directory. The password is added only when it is non-blank.
     */
    private void putStoreParams(Map<String, String> params, String urlKey, String passKey, String path, String password) {
        if (path == null || path.isBlank()) {
            return;
        }

        String resolvedUrl = path.startsWith("file:") ? path : new File(path).toURI().toString();
        params.put(urlKey, resolvedUrl);

        if (password != null && !password.isBlank()) {
            params.put(passKey, password);
        }
    }

    @Override
    public void disconnect() {
        // The null check covers a connect() that never built the pool, and the isClosed check
        // makes a second disconnect do nothing.
        if (connectionPool != null && !connectionPool.isClosed()) {
            connectionPool.close();
            plugin.debug("Disconnected from MySQL database");
        }
    }

    /**
     * Returns null until connect() has assigned the pool.
     */
    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * The CREATE statements run first, so the migration steps that follow can inspect columns that
     * are sure to exist. Any exception from those two statements propagates to connect().
     */
    private void createTables(Connection conn) throws SQLException {
        String balancesSQL = schema.buildBalancesTableCreationMySQL();
        String transactionsSQL = schema.buildTransactionsTableCreationMySQL();

        try (Statement stmt = conn.createStatement()) {
            stmt.execute(balancesSQL);
            stmt.execute(transactionsSQL);
        }

        // Migrate column sizes if needed
        ensurePlayerNameColumn(conn);
        // Both Discord ID columns are normalised to VARCHAR(60) NULL. Unlike player_name, they are
        // never added when absent.
        ensureDiscordIdColumns(conn);
        // Enforces VARCHAR(50) NOT NULL on the transaction type column.
        ensureTransactionTypeColumn(conn);
    }

    /**
     * Ensure the player_name column exists and the required index is present.
     */
    private void ensurePlayerNameColumn(Connection conn) {
        // A null here means either that the column is missing or that inspecting it failed; the
        // two cases cannot be told apart. Either way an ADD COLUMN is tried, placed right after
        // the UUID column.
        ColumnDefinition definition = getColumnDefinition(conn, schema.balancesTable, schema.balancesPlayerName);
        if (definition == null) {
            String alterSQL = String.format(
                    "ALTER TABLE `%s` ADD COLUMN `%s` VARCHAR(32) NULL AFTER `%s`",
                    schema.balancesTable,
                    schema.balancesPlayerName,
                    schema.balancesUuid
            );
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(alterSQL);
                plugin.debug("Added missing player_name column to balances table");
            } catch (SQLException e) {
                plugin.debug("Could not add player_name column: " + e.getMessage());
                // If the column cannot be added, the method returns early, so neither the
                // definition check nor the index check below runs.
                return;
            }
            // Re-read after the ADD so the type and nullability checks below work on what the
            // server actually created.
            definition = getColumnDefinition(conn, schema.balancesTable, schema.balancesPlayerName);
        }
        // Normalises an existing column to VARCHAR(32) NULL. For example, a column reported as
        // varchar(16) NOT NULL fails both checks and is modified.
        if (definition != null && (!definition.matchesVarcharLength(32) || !definition.nullable)) {
            alterVarcharColumn(conn, schema.balancesTable, schema.balancesPlayerName,
                    32, true, "Adjusted player_name column definition in balances table");
        }
        // Runs whenever the column was found or added, even if the definition re-read above
        // returned null.
        ensureIndex(conn, schema.balancesTable, "idx_player_name", schema.balancesPlayerName);
    }

    private void ensureDiscordIdColumns(Connection conn) {
        ensureVarcharColumn(conn, schema.balancesTable, schema.balancesDiscordId,
                60, true, "Adjusted discord_id column in balances table");
        ensureVarcharColumn(conn, schema.transactionsTable, schema.transactionsDiscordId,
                60, true, "Adjusted discord_id column in transactions table");
    }

    private void ensureTransactionTypeColumn(Connection conn) {
        ensureVarcharColumn(conn, schema.transactionsTable, schema.transactionsType,
                50, false, "Adjusted transaction_type column in transactions table");
    }

    /**
     * Does nothing when the column cannot be found, and skips the ALTER when both the length and
     * the nullability already match. For example, varchar(60) that is NULL is left alone when 60
     * and nullable=true are requested.
     */
    private void ensureVarcharColumn(Connection conn, String table, String column, int length,
                                     boolean nullable, String successLog) {
        ColumnDefinition definition = getColumnDefinition(conn, table, column);
        if (definition == null) {
            plugin.debug("Column not found during migration check: " + table + "." + column);
            return;
        }
        if (definition.matchesVarcharLength(length) && definition.nullable == nullable) {
            return;
        }
        alterVarcharColumn(conn, table, column, length, nullable, successLog);
    }

    /**
     * Table and column names cannot be bound as statement parameters, so they are formatted into
     * the SQL inside backticks. MODIFY restates the column using only the type and NULL or NOT
     * NULL given here. A failure is only logged at debug level.
     */
    private void alterVarcharColumn(Connection conn, String table, String column, int length,
                                    boolean nullable, String successLog) {
        String alterQuery = String.format(
                "ALTER TABLE `%s` MODIFY `%s` VARCHAR(%d) %s",
                table,
                column,
                length,
                nullable ? "NULL" : "NOT NULL"
        );
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(alterQuery);
            plugin.debug(successLog);
        } catch (SQLException e) {
            plugin.debug("Could not alter " + table + "." + column + ": " + e.getMessage());
        }
    }

    private void ensureIndex(Connection conn, String table, String indexName, String column) {
        // The index name is bound as a parameter and only the table name is formatted in. Only the
        // name is checked: an existing index called idx_player_name counts as present whatever
        // column it covers.
        String inspectQuery = String.format("SHOW INDEX FROM `%s` WHERE Key_name = ?", table);
        try (PreparedStatement stmt = conn.prepareStatement(inspectQuery)) {
            stmt.setString(1, indexName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        } catch (SQLException e) {
            plugin.debug("Could not inspect index " + indexName + " on " + table + ": " + e.getMessage());
            // When the inspection fails, the method returns without trying CREATE INDEX, rather
            // than risk creating a duplicate.
            return;
        }

        String createQuery = String.format(
                "CREATE INDEX `%s` ON `%s`(`%s`)",
                indexName,
                table,
                column
        );
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(createQuery);
            plugin.debug("Created missing index " + indexName + " on " + table);
        } catch (SQLException e) {
            plugin.debug("Could not create index " + indexName + " on " + table + ": " + e.getMessage());
        }
    }

    /**
     * SHOW COLUMNS ... LIKE takes a pattern, so an underscore in the column name matches any
     * single character, and only the first matching row is read. The method returns null both when
     * no column matches and when the query fails.
     */
    private ColumnDefinition getColumnDefinition(Connection conn, String table, String column) {
        String query = String.format("SHOW COLUMNS FROM `%s` LIKE ?", table);
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, column);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String type = rs.getString("Type");
                    boolean nullable = "YES".equalsIgnoreCase(rs.getString("Null"));
                    return new ColumnDefinition(type, nullable);
                }
            }
        } catch (SQLException e) {
            plugin.debug("Could not inspect column " + table + "." + column + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Keeps the reported type in lower case so checks are case-insensitive; a null type is stored
     * as an empty string, which matches no length.
     */
    private static final class ColumnDefinition {
        private final String type;
        private final boolean nullable;

        private ColumnDefinition(String type, boolean nullable) {
            this.type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            this.nullable = nullable;
        }

        /**
         * The check is a substring test that includes the closing parenthesis. That is why length
         * 6, which looks for varchar(6), does not match a column reported as varchar(60).
         */
        private boolean matchesVarcharLength(int length) {
            return type.contains("varchar(" + length + ")");
        }
    }

    @Override
    public CompletableFuture<Account> loadAccount(UUID playerId) {
        // getDiscordId and the name lookup run before the balance connection is opened.
        // getDiscordId borrows and returns its own connection, so the two connections are used one
        // after the other.
        return CompletableFuture.supplyAsync(() -> {
            String discordId = getDiscordId(playerId);
            String playerName = resolveKnownPlayerName(playerId);
            // The account starts marked as new, with the name the server knows. It stays new
            // unless one of the two queries below returns a row.
            Account account = new Account(playerId, playerName, discordId, true);

            try (Connection conn = connectionPool.getConnection()) {
                String sql = schema.query().selectFromBalances(
                        schema.balancesCurrency + ", " + schema.balancesBalance + ", " + schema.balancesPlayerName,
                        schema.balancesUuid + " = ?") + " ORDER BY " + schema.balancesCurrency;
                plugin.debug("MySQL loadAccount: Query = " + sql);
                plugin.debug("MySQL loadAccount: UUID = " + playerId.toString());

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerId.toString());

                    try (ResultSet rs = stmt.executeQuery()) {
                        // The row this call moves to is handled by the do-while below, which is
                        // why the loop tests rs.next() at the end rather than the start.
                        if (rs.next()) {
                            // At least one balance row found.
                            account.setNewAccount(false);
                            plugin.debug("MySQL loadAccount: Found existing account for " + playerId);

                            do {
                                String currency = rs.getString(schema.balancesCurrency);
                                double balance = rs.getDouble(schema.balancesBalance);
                                String dbPlayerName = rs.getString(schema.balancesPlayerName);

                                // A stored name fills in only when the server knew no name, so the
                                // live server name always takes priority over the stored one.
                                if ((account.getPlayerName() == null || account.getPlayerName().isEmpty())
                                        && dbPlayerName != null && !dbPlayerName.isEmpty()) {
                                    account.setPlayerName(dbPlayerName);
                                }

                                plugin.debug("MySQL loadAccount: Currency=" + currency + ", Balance=" + balance);
                                account.setBalance(currency, balance);
                            } while (rs.next());
                        } else {
                            plugin.debug("MySQL loadAccount: No data found for " + playerId + " - treating as new account");
                        }
                    }
                }

                // If no rows exist for the uuid, look up by Discord ID and backfill the uuid.
                if (account.isNewAccount() && discordId != null && !discordId.isEmpty()) {
                    // Runs only when the UUID query found nothing and a Discord ID is known. The
                    // same column list and currency ordering are used, so both paths fill the
                    // account the same way.
                    String fallbackDiscordSql = schema.query().selectFromBalances(
                            schema.balancesCurrency + ", " + schema.balancesBalance + ", " + schema.balancesPlayerName,
                            schema.balancesDiscordId + " = ?") + " ORDER BY " + schema.balancesCurrency;

                    plugin.debug("MySQL loadAccount: Fallback query by discord_id for " + playerId + " -> " + discordId);

                    try (PreparedStatement stmt = conn.prepareStatement(fallbackDiscordSql)) {
                        stmt.setString(1, discordId);
                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                account.setNewAccount(false);
                                plugin.debug("MySQL loadAccount: Found existing account by discord_id for " + playerId);
                                do {
                                    String currency = rs.getString(schema.balancesCurrency);
                                    double balance = rs.getDouble(schema.balancesBalance);
                                    String dbPlayerName = rs.getString(schema.balancesPlayerName);

                                    if ((account.getPlayerName() == null || account.getPlayerName().isEmpty())
                                            && dbPlayerName != null && !dbPlayerName.isEmpty()) {
                                        account.setPlayerName(dbPlayerName);
                                    }

                                    plugin.debug("MySQL loadAccount: (discord_id) Currency=" + currency + ", Balance=" + balance);
                                    account.setBalance(currency, balance);
                                } while (rs.next());
                            }
                        }
                    }

                    // Backfill UUID for discord-linked rows so subsequent loads are normal.
                    if (!account.isNewAccount()) {
                        // Rewrites the UUID and player name on every balance row carrying this
                        // Discord ID. It uses the same connection in auto-commit mode, so the
                        // update takes effect on its own and is not tied to the reads above. The
                        // next load then finds these rows by UUID directly.
                        String backfillSql = "UPDATE " + schema.balancesTable + " SET " + schema.balancesUuid + " = ?, "
                                + schema.balancesPlayerName + " = ? WHERE " + schema.balancesDiscordId + " = ?";
                        try (PreparedStatement update = conn.prepareStatement(backfillSql)) {
                            update.setString(1, playerId.toString());
                            update.setString(2, account.getPlayerName());
                            update.setString(3, discordId);
                            update.executeUpdate();
                            plugin.debug("MySQL loadAccount: Backfilled uuid for discord_id " + discordId);
                        }
                    }
                }

            } catch (SQLException e) {
                // Every SQL failure from the UUID query, the Discord ID query or the backfill ends
                // up here. The CompletionException carries the SQLException as its cause to
                // whoever joins the future.
                plugin.getLogger().severe("Failed to load account for " + playerId + " (discord: " + discordId + "): " + e.getMessage());
                if (plugin.isDebugMode()) {
                    e.printStackTrace();
                }
                // Not a new account: the future fails so nobody saves defaults over the stored balances
                throw new CompletionException(e);
            }

            plugin.debug("MySQL loadAccount: Returning account - isNew=" + account.isNewAccount() + ", balances=" + account.getAllBalances());
            return account;
        });
    }

    /**
     * Bulk load accounts for multiple players in a single query.
     */
    public CompletableFuture<java.util.Map<UUID, Account>> loadAccounts(java.util.Collection<UUID> playerIds) {
        // An empty collection returns an empty map without touching the database. Otherwise every
        // requested UUID first gets a default new account, so the result holds an entry for each
        // distinct ID even when it has no balance rows. Unlike loadAccount, Discord IDs come only
        // from the users table, with no hook fallback and no lookup by Discord ID.
        return CompletableFuture.supplyAsync(() -> {
            java.util.Map<UUID, Account> accounts = new java.util.HashMap<>();
            if (playerIds.isEmpty()) {
                return accounts;
            }
            java.util.Map<UUID, String> uuidToDiscordMap = bulkGetDiscordIds(playerIds);

            for (UUID uuid : playerIds) {
                // getOrDefault with null behaves exactly like get, so UUIDs without a linked
                // Discord ID get a null discordId.
                String discordId = uuidToDiscordMap.getOrDefault(uuid, null);
                accounts.put(uuid, new Account(uuid, resolveKnownPlayerName(uuid), discordId, true));
            }

            try (Connection conn = connectionPool.getConnection()) {
                // One placeholder per element, bound in the same iteration order below. For
                // example, three UUIDs give IN (?,?,?) bound to indexes 1 to 3.
                String placeholders = String.join(",", java.util.Collections.nCopies(playerIds.size(), "?"));
                String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s IN (%s) ORDER BY %s, %s",
                        schema.balancesUuid, schema.balancesCurrency, schema.balancesBalance, schema.balancesPlayerName,
                        schema.balancesTable, schema.balancesUuid, placeholders, schema.balancesUuid, schema.balancesCurrency);

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    int index = 1;
                    for (UUID uuid : playerIds) {
                        stmt.setString(index++, uuid.toString());
                    }

                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            String uuidStr = rs.getString(schema.balancesUuid);
                            String currency = rs.getString(schema.balancesCurrency);
                            double balance = rs.getDouble(schema.balancesBalance);
                            String playerName = rs.getString(schema.balancesPlayerName);

                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                Account account = accounts.get(uuid);
                                // Rows whose UUID was not requested are skipped, as are rows whose
                                // UUID string cannot be parsed, which are also logged.
                                if (account != null) {
                                    account.setNewAccount(false);
                                    // In bulk loads a non-empty stored name replaces the server
                                    // name. loadAccount does the opposite and keeps the server
                                    // name.
                                    if (playerName != null && !playerName.isEmpty()) {
                                        account.setPlayerName(playerName);
                                    }
                                    account.setBalance(currency, balance);
                                }
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("Invalid UUID in database: " + uuidStr);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to bulk load accounts: " + e.getMessage());
                throw new CompletionException(e);
            }

            return accounts;
        });
    }

    @Override
    public CompletableFuture<Void> saveAccount(Account account) {
        // Any failure inside this block rethrows as a CompletionException, so callers see a failed
        // future rather than silently lost writes.
        return CompletableFuture.runAsync(() -> {
            UUID playerId = account.getPlayerId();
            String playerName = account.getPlayerName();
            String discordId = account.getDiscordId();

            // Don't save empty accounts
            if (account.getAllBalances().isEmpty()) {
                plugin.debug("Account has no balances to save for " + playerId);
                return;
            }

            try (Connection conn = connectionPool.getConnection()) {
                // With auto-commit off, all of the account's currency rows are committed together
                // or rolled back together.
                conn.setAutoCommit(false);

                try {
                    // Upsert balances using ON DUPLICATE KEY UPDATE (MySQL specific)
                    String sql = schema.query().insertIntoBalances() +
                            " ON DUPLICATE KEY UPDATE " +
                            schema.balancesBalance + " = VALUES(" + schema.balancesBalance + "), " +
                            schema.balancesPlayerName + " = VALUES(" + schema.balancesPlayerName + "), " +
                            schema.balancesDiscordId + " = VALUES(" + schema.balancesDiscordId + "), " +
                            schema.balancesLastModified + " = CURRENT_TIMESTAMP";

                    // Parameters 1 to 5 follow the column order of insertIntoBalances: UUID, name,
                    // Discord ID, currency, balance. An existing row is updated only where the
                    // table's unique key matches. An update also sets last-modified to the current
                    // time.
                    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        for (java.util.Map.Entry<String, Double> entry : account.getAllBalances().entrySet()) {
                            stmt.setString(1, playerId.toString());
                            stmt.setString(2, playerName);
                            stmt.setString(3, discordId);
                            stmt.setString(4, entry.getKey());
                            stmt.setDouble(5, entry.getValue());
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                    }

                    conn.commit();
                } catch (SQLException e) {
                    // Rolls back the partly applied batch, then rethrows so the outer catch logs
                    // it and fails the future.
                    conn.rollback();
                    throw e;
                } finally {
                    // Auto-commit is restored before the connection goes back to the pool, so the
                    // next borrower does not get a connection still in manual-commit mode.
                    conn.setAutoCommit(true);
                }

            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save account for " + playerId + " (discord: " + discordId + "): " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Long> getAccountLastModified(UUID playerId) {
        // The result is epoch seconds from UNIX_TIMESTAMP. It is null when no rows match by UUID
        // or by Discord ID, and also on SQL failure, which is only logged.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                String sql = "SELECT UNIX_TIMESTAMP(MAX(" + schema.balancesLastModified + ")) as last_mod FROM " +
                            schema.balancesTable + " WHERE " + schema.balancesUuid + " = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerId.toString());

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            // An aggregate always returns one row. With no matching rows MAX is
                            // NULL, getLong gives 0, and wasNull is what tells that case apart
                            // from a real timestamp.
                            long lastMod = rs.getLong("last_mod");
                            if (rs.wasNull()) {
                                // Try fallback by discord_id.
                                String discordId = getDiscordId(playerId);
                                if (discordId == null || discordId.isEmpty()) {
                                    return null;
                                }

                                String fallbackSql = "SELECT UNIX_TIMESTAMP(MAX(" + schema.balancesLastModified + ")) as last_mod FROM " +
                                        schema.balancesTable + " WHERE " + schema.balancesDiscordId + " = ?";
                                try (PreparedStatement fallbackStmt = conn.prepareStatement(fallbackSql)) {
                                    fallbackStmt.setString(1, discordId);
                                    try (ResultSet fallbackRs = fallbackStmt.executeQuery()) {
                                        if (fallbackRs.next()) {
                                            long fallbackLastMod = fallbackRs.getLong("last_mod");
                                            return fallbackRs.wasNull() ? null : fallbackLastMod;
                                        }
                                    }
                                }
                                return null;
                            }
                            return lastMod;
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get last modified for " + playerId + ": " + e.getMessage());
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<java.util.Map<UUID, Double>> getTopBalances(String currency, int limit) {
        // Only positive balances with a non-empty UUID are selected, highest first. The
        // LinkedHashMap keeps that order. Rows skipped for a bad UUID still count toward the SQL
        // LIMIT, so the map can hold fewer than limit entries. A SQL failure is logged and
        // whatever was collected so far is returned.
        return CompletableFuture.supplyAsync(() -> {
            java.util.Map<UUID, Double> topBalances = new java.util.LinkedHashMap<>();
            int invalidUuidCount = 0;

            try (Connection conn = connectionPool.getConnection()) {
                String sql = schema.query().selectFromBalances(
                        schema.balancesUuid + ", " + schema.balancesBalance,
                        schema.balancesCurrency + " = ? AND " + schema.balancesBalance + " > 0 AND " +
                        schema.balancesUuid + " IS NOT NULL AND TRIM(" + schema.balancesUuid + ") <> ''"
                    ) + " ORDER BY " + schema.balancesBalance + " DESC LIMIT ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, currency);
                    stmt.setInt(2, limit);

                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            String uuidStr = rs.getString(schema.balancesUuid);
                            double balance = rs.getDouble(schema.balancesBalance);

                            // Java's isBlank treats any whitespace as blank, while TRIM in the
                            // query strips only spaces, so a UUID made only of tabs, for example,
                            // reaches this check.
                            if (uuidStr == null || uuidStr.isBlank()) {
                                invalidUuidCount++;
                                continue;
                            }

                            try {
                                UUID playerId = UUID.fromString(uuidStr);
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
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to fetch top balances: " + e.getMessage());
            }

            warnInvalidBaltopUuidsThrottled(currency, invalidUuidCount);
            return topBalances;
        });
    }

    /**
     * With a 30-minute cooldown: a skip at minute 0 is logged as a warning, one at minute 10 goes
     * only to debug, and one at minute 31 warns again. When two threads race, compareAndSet lets
     * only one of them win the window, and the other falls through to the debug branch.
     */
    private void warnInvalidBaltopUuidsThrottled(String currency, int invalidCount) {
        if (invalidCount <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        long last = lastInvalidBaltopUuidWarnMs.get();
        if (now - last >= INVALID_BALTOP_UUID_WARN_COOLDOWN_MS && lastInvalidBaltopUuidWarnMs.compareAndSet(last, now)) {
            plugin.getLogger().warning("Baltop skipped " + invalidCount + " row(s) with invalid UUID(s) for currency '"
                    + currency + "'. This usually means corrupted data in the balances table (null/blank/non-UUID).");
        } else if (plugin.isDebugMode()) {
            plugin.debug("Baltop skipped " + invalidCount + " invalid UUID row(s) for currency '" + currency + "'.");
        }
    }

    @Override
    public CompletableFuture<Double> getTotalInCirculation(String currency) {
        // A cached value is returned without querying. Only a successful query result is cached.
        return CompletableFuture.supplyAsync(() -> {
            // Check cache first
            Double cached = plugin.getCacheManager().getCirculation(currency);
            if (cached != null) {
                return cached;
            }

            try (Connection conn = connectionPool.getConnection()) {
                // Only positive balances are summed. When no rows match, SUM is NULL and getDouble
                // returns 0.0, which is then cached as the total.
                String sql = "SELECT SUM(" + schema.balancesBalance + ") as total FROM " + schema.balancesTable +
                           " WHERE " + schema.balancesCurrency + " = ? AND " + schema.balancesBalance + " > 0";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, currency);

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            double total = rs.getDouble("total");
                            plugin.getCacheManager().cacheCirculation(currency, total);
                            return total;
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to calculate total in circulation: " + e.getMessage());
            }
            // Reached after a logged SQL failure; 0.0 is returned without being cached.
            return 0.0;
        });
    }

    @Override
    public CompletableFuture<Integer> resetCurrency(String currency) {
        // Deletes every balance row for the currency and returns the number of rows removed. The
        // whole cache is dropped, not just this currency's circulation. Transaction rows are left
        // untouched. A failure also returns 0, which looks the same as resetting a currency that
        // had no rows.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         schema.query().deleteFromBalances(schema.balancesCurrency + " = ?"))) {
                stmt.setString(1, currency);
                int affected = stmt.executeUpdate();
                plugin.debug("Reset currency '" + currency + "': removed " + affected + " player balance(s)");
                plugin.getCacheManager().invalidateAll();
                return affected;
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to reset currency '" + currency + "': " + e.getMessage());
                return 0;
            }
        });
    }

    @Override
    public CompletableFuture<Void> logTransaction(UUID playerId, String discordId, String currency, double amount,
                                                  double oldBalance, double newBalance, String type, String reason) {
        // A failed insert is only logged and the future still completes normally, so callers
        // cannot tell from the future whether the entry was stored.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                // The eight placeholders follow the column order in this format string, and
                // parameters 1 to 8 below must stay in that same order.
                String sql = String.format(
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

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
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
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to log transaction: " + e.getMessage());
                // Log additional context to help debug database column issues
                plugin.getLogger().severe("Transaction details - Type: '" + type + "' (length: " +
                    (type != null ? type.length() : 0) + "), Currency: '" + currency + "', Amount: " + amount);
                // The migration hint is shown only when the driver's message mentions
                // transaction_type by that literal name.
                if (e.getMessage().contains("transaction_type")) {
                    plugin.getLogger().warning("Transaction type appears to be too long for database column. " +
                        "Consider running database migration.");
                }
            }
        });
    }

    @Override
    public CompletableFuture<java.util.List<TransactionEntry>> getTransactions(UUID playerId, int limit, int offset, TransactionSortMode sortMode) {
        // Limit is raised to at least 1 and offset to at least 0. For example, limit 0 with offset
        // -5 becomes LIMIT 1 OFFSET 0. On SQL failure the rows read before the error, possibly
        // none, are returned.
        return CompletableFuture.supplyAsync(() -> {
            java.util.List<TransactionEntry> entries = new java.util.ArrayList<>();
            int safeLimit = Math.max(1, limit);
            int safeOffset = Math.max(0, offset);

            try (Connection conn = connectionPool.getConnection()) {
                String orderByClause = buildTransactionOrderBy(sortMode);
                String sql = String.format(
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
                    orderByClause
                );

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerId.toString());
                    stmt.setInt(2, safeLimit);
                    stmt.setInt(3, safeOffset);

                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            Timestamp timestamp = rs.getTimestamp(schema.transactionsTimestamp);
                            // A NULL timestamp is shown as the current time rather than dropped,
                            // so the entry still appears in the list.
                            java.time.LocalDateTime time = timestamp != null
                                    ? timestamp.toLocalDateTime()
                                    : java.time.LocalDateTime.now();

                            entries.add(new TransactionEntry(
                                    rs.getString(schema.transactionsCurrency),
                                    rs.getDouble(schema.transactionsAmount),
                                    rs.getDouble(schema.transactionsOldBalance),
                                    rs.getDouble(schema.transactionsNewBalance),
                                    rs.getString(schema.transactionsType),
                                    rs.getString(schema.transactionsReason),
                                    time
                            ));
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to fetch transaction history for " + playerId + ": " + e.getMessage());
            }

            return entries;
        });
    }

    /**
     * A null mode is treated as NEWEST. The transaction ID is used as the final tie-breaker, so
     * rows with equal timestamps keep a fixed order from page to page. The amount modes sort by
     * absolute value, so a -500 entry ranks above a 200 entry in HIGHEST_AMOUNT, and ties are
     * listed newest first.
     */
    private String buildTransactionOrderBy(TransactionSortMode sortMode) {
        return switch (sortMode == null ? TransactionSortMode.NEWEST : sortMode) {
            case OLDEST -> String.format("%s ASC, %s ASC", schema.transactionsTimestamp, schema.transactionsId);
            case HIGHEST_AMOUNT -> String.format("ABS(%s) DESC, %s DESC, %s DESC", schema.transactionsAmount, schema.transactionsTimestamp, schema.transactionsId);
            case LOWEST_AMOUNT -> String.format("ABS(%s) ASC, %s DESC, %s DESC", schema.transactionsAmount, schema.transactionsTimestamp, schema.transactionsId);
            case NEWEST -> String.format("%s DESC, %s DESC", schema.transactionsTimestamp, schema.transactionsId);
        };
    }

    @Override
    public CompletableFuture<Integer> getTransactionCount(UUID playerId) {
        // Returns 0 both for a player with no entries and after a logged SQL failure.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                String sql = String.format(
                        "SELECT COUNT(*) FROM %s WHERE %s = ?",
                        schema.transactionsTable,
                        schema.transactionsUuid
                );

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerId.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return rs.getInt(1);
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
     * Bulk fetch Discord IDs from the users table in a single query.
     * @param playerIds Collection of player UUIDs to fetch Discord IDs for
     * @return Map of UUID to Discord ID (only contains UUIDs that have linked accounts)
     */
    private java.util.Map<UUID, String> bulkGetDiscordIds(java.util.Collection<UUID> playerIds) {
        // An empty input returns at once without touching the database. Otherwise a missing users
        // table or any other SQL error leaves the map empty or partly filled and is logged only at
        // debug level.
        java.util.Map<UUID, String> result = new java.util.HashMap<>();

        if (playerIds.isEmpty()) {
            return result;
        }

        try (Connection conn = connectionPool.getConnection()) {
            // Build query with placeholders for bulk lookup
            String placeholders = String.join(",", java.util.Collections.nCopies(playerIds.size(), "?"));
            String sql = "SELECT uuid, discord_id FROM users WHERE uuid IN (" + placeholders + ")";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                int index = 1;
                for (UUID uuid : playerIds) {
                    stmt.setString(index++, uuid.toString());
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String uuidStr = rs.getString("uuid");
                        String discordId = rs.getString("discord_id");

                        // Rows with a null or empty Discord ID are left out, so callers receive
                        // only linked players.
                        if (discordId != null && !discordId.isEmpty()) {
                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                result.put(uuid, discordId);
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("Invalid UUID in users table: " + uuidStr);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Table might not exist if RelishConnections isn't being used
            plugin.debug("Could not bulk fetch discord_ids from users table: " + e.getMessage());
        }

        return result;
    }

    /**
     * Get discord_id for a player from the users table, falling back to the RelishConnections hook.
     */
    private String getDiscordId(UUID playerId) {
        // Try DB first
        try (Connection conn = connectionPool.getConnection()) {
            String sql = "SELECT discord_id FROM users WHERE uuid = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, playerId.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String discordId = rs.getString("discord_id");
                        if (discordId != null && !discordId.isEmpty()) {
                            return discordId;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Table might not exist if RelishConnections isn't being used
            plugin.debug("Could not fetch discord_id from users table for " + playerId + ": " + e.getMessage());
        }

        // Fallback to RelishConnections API if not in DB
        if (plugin.getRelishConnectionsHook() != null &&
            plugin.getRelishConnectionsHook().isEnabled()) {
            String fetchedDiscordId = plugin.getRelishConnectionsHook().getDiscordId(playerId);
            if (fetchedDiscordId != null && !fetchedDiscordId.isEmpty()) {
                plugin.debug("Fetched discord_id from RelishConnections for " + playerId + ": " + fetchedDiscordId);
                return fetchedDiscordId;
            }
        }

        return null;
    }

    /**
     * The online player's name is preferred, then the offline record's name. For a player who has
     * never joined, the offline name can be null, in which case this returns null.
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
}
