/*
 * Holds the table and column names for the balances and transactions tables and turns them into
 * CREATE TABLE and CREATE INDEX statements for MySQL and SQLite. Names come from the
 * "database.schema" section of the plugin config, with fixed fallbacks for a missing section,
 * subsection or key. The constructor fills the public name fields first and then creates a
 * QueryBuilder that keeps a reference to this object and reads those fields each time it formats a
 * query. Calling loadFromConfig again therefore changes later queries without replacing the
 * builder.
 */
package relish.economy.database.schema;

import org.bukkit.configuration.ConfigurationSection;

import relish.economy.RelishEconomy;

/**
 * Central schema configuration manager
 * Loads custom table/column names from config.yml
 * Provides SQL building helpers for schema creation
 */
public class SchemaConfig {
    
    /**
     * Used only while loading, to reach the plugin config and logger.
     */
    private final RelishEconomy plugin;
    /**
     * Created once in the constructor and never replaced, so query() always returns the same
     * builder.
     */
    private QueryBuilder queryBuilder;
    
    // Table names
    public String balancesTable;
    public String transactionsTable;
    
    // Balances table columns
    public String balancesUuid;
    public String balancesPlayerName;
    public String balancesDiscordId;
    public String balancesCurrency;
    public String balancesBalance;
    public String balancesLastModified;
    
    // Transactions table columns
    public String transactionsId;
    public String transactionsUuid;
    public String transactionsDiscordId;
    public String transactionsCurrency;
    public String transactionsAmount;
    public String transactionsOldBalance;
    public String transactionsNewBalance;
    public String transactionsType;
    public String transactionsReason;
    public String transactionsTimestamp;
    
    public SchemaConfig(RelishEconomy plugin) {
        this.plugin = plugin;
        loadFromConfig();
        // The builder only stores this reference, so later changes to the name fields show up in
        // the queries it builds.
        this.queryBuilder = new QueryBuilder(this);
    }
    
    /**
     * Get the QueryBuilder instance for SQL query construction
     */
    public QueryBuilder query() {
        return queryBuilder;
    }
    
    /**
     * Load schema configuration from config.yml
     * Falls back to defaults if not specified
     */
    public void loadFromConfig() {
        // Bukkit returns null here when the path is absent, which selects the all-defaults branch
        // below.
        ConfigurationSection schema = plugin.getConfig().getConfigurationSection("database.schema");
        
        if (schema == null) {
            // This return skips the debug logging at the end of the method, so nothing is logged
            // when the whole section is missing.
            loadDefaults();
            return;
        }
        
        // Load table names
        this.balancesTable = schema.getString("balances.table", "balances");
        // Keys are dotted paths inside the section. For example, database.schema.balances.table
        // set to eco_bal gives "eco_bal", and a missing key gives "balances".
        this.transactionsTable = schema.getString("transactions.table", "transactions");
        
        // Load balances columns
        ConfigurationSection balancesColumns = schema.getConfigurationSection("balances.columns");
        // Table names and column names fall back separately. A custom balances table with no
        // balances.columns subsection still gets all six default column names.
        if (balancesColumns != null) {
            this.balancesUuid = balancesColumns.getString("uuid", "uuid");
            this.balancesPlayerName = balancesColumns.getString("player_name", "player_name");
            this.balancesDiscordId = balancesColumns.getString("discord_id", "discord_id");
            this.balancesCurrency = balancesColumns.getString("currency", "currency");
            this.balancesBalance = balancesColumns.getString("balance", "balance");
            this.balancesLastModified = balancesColumns.getString("last_modified", "last_modified");
        } else {
            // Resets all six balances columns together, so no column keeps a value from an earlier
            // load.
            loadDefaultBalancesColumns();
        }
        
        // Load transactions columns
        ConfigurationSection transactionsColumns = schema.getConfigurationSection("transactions.columns");
        if (transactionsColumns != null) {
            this.transactionsId = transactionsColumns.getString("id", "id");
            this.transactionsUuid = transactionsColumns.getString("uuid", "uuid");
            this.transactionsDiscordId = transactionsColumns.getString("discord_id", "discord_id");
            this.transactionsCurrency = transactionsColumns.getString("currency", "currency");
            this.transactionsAmount = transactionsColumns.getString("amount", "amount");
            this.transactionsOldBalance = transactionsColumns.getString("old_balance", "old_balance");
            this.transactionsNewBalance = transactionsColumns.getString("new_balance", "new_balance");
            // The config key and its default are both "transaction_type", unlike the field name.
            this.transactionsType = transactionsColumns.getString("transaction_type", "transaction_type");
            this.transactionsReason = transactionsColumns.getString("reason", "reason");
            this.transactionsTimestamp = transactionsColumns.getString("timestamp", "timestamp");
        } else {
            loadDefaultTransactionsColumns();
        }
        
        // Only the two table names are logged. Column names are not.
        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().info("[Schema] Balances table: " + balancesTable);
            plugin.getLogger().info("[Schema] Transactions table: " + transactionsTable);
        }
    }
    
    /**
     * Used only when the whole database.schema section is missing.
     */
    private void loadDefaults() {
        this.balancesTable = "balances";
        this.transactionsTable = "transactions";
        loadDefaultBalancesColumns();
        loadDefaultTransactionsColumns();
    }
    
    private void loadDefaultBalancesColumns() {
        this.balancesUuid = "uuid";
        this.balancesPlayerName = "player_name";
        this.balancesDiscordId = "discord_id";
        this.balancesCurrency = "currency";
        this.balancesBalance = "balance";
        this.balancesLastModified = "last_modified";
    }
    
    private void loadDefaultTransactionsColumns() {
        this.transactionsId = "id";
        this.transactionsUuid = "uuid";
        this.transactionsDiscordId = "discord_id";
        this.transactionsCurrency = "currency";
        this.transactionsAmount = "amount";
        this.transactionsOldBalance = "old_balance";
        this.transactionsNewBalance = "new_balance";
        this.transactionsType = "transaction_type";
        this.transactionsReason = "reason";
        this.transactionsTimestamp = "timestamp";
    }
    
    // =============================================
    // SQL BUILDING HELPERS
    // =============================================
    
    /**
     * Build balances table CREATE TABLE statement for MySQL
     */
    public String buildBalancesTableCreationMySQL() {
        // The 18 placeholders are filled in argument order, so adding a column means adding its %s
        // and its argument at matching positions. The composite primary key on uuid and currency
        // allows one row per player per currency. MySQL refreshes last_modified through ON UPDATE
        // on every row change.
        return String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
            "%s VARCHAR(36) NOT NULL, " +
            "%s VARCHAR(32), " +
            "%s VARCHAR(60), " +
            "%s VARCHAR(50) NOT NULL, " +
            "%s DOUBLE DEFAULT 0.0, " +
            "%s TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, " +
            "PRIMARY KEY (%s, %s), " +
            "INDEX idx_player_name (%s), " +
            "INDEX idx_discord_id (%s), " +
            "INDEX idx_currency_balance (%s, %s DESC), " +
            "INDEX idx_baltop (%s, %s DESC), " +
            "INDEX idx_player_currency (%s, %s), " +
            "INDEX idx_last_modified (%s)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
            balancesTable,
            balancesUuid,
            balancesPlayerName,
            balancesDiscordId,
            balancesCurrency,
            balancesBalance,
            balancesLastModified,
            balancesUuid, balancesCurrency,
            balancesPlayerName,
            balancesDiscordId,
            balancesCurrency, balancesBalance,
            balancesCurrency, balancesBalance,
            balancesUuid, balancesCurrency,
            balancesLastModified
        );
    }
    
    /**
     * Build transactions table CREATE TABLE statement for MySQL
     */
    public String buildTransactionsTableCreationMySQL() {
        // The 19 placeholders follow argument order: the table, ten column definitions, then four
        // two-column indexes. Because id auto-increments and timestamp has a default,
        // QueryBuilder.insertIntoTransactions lists only the other eight columns.
        return String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
            "%s INT AUTO_INCREMENT PRIMARY KEY, " +
            "%s VARCHAR(36) NOT NULL, " +
            "%s VARCHAR(60), " +
            "%s VARCHAR(50) NOT NULL, " +
            "%s DOUBLE NOT NULL, " +
            "%s DOUBLE NOT NULL, " +
            "%s DOUBLE NOT NULL, " +
            "%s VARCHAR(50) NOT NULL, " +
            "%s TEXT, " +
            "%s TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "INDEX idx_uuid_timestamp (%s, %s DESC), " +
            "INDEX idx_discord_id_timestamp (%s, %s DESC), " +
            "INDEX idx_currency_timestamp (%s, %s DESC), " +
            "INDEX idx_type_timestamp (%s, %s DESC)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
            transactionsTable,
            transactionsId,
            transactionsUuid,
            transactionsDiscordId,
            transactionsCurrency,
            transactionsAmount,
            transactionsOldBalance,
            transactionsNewBalance,
            transactionsType,
            transactionsReason,
            transactionsTimestamp,
            transactionsUuid, transactionsTimestamp,
            transactionsDiscordId, transactionsTimestamp,
            transactionsCurrency, transactionsTimestamp,
            transactionsType, transactionsTimestamp
        );
    }
    
    /**
     * Build balances table CREATE TABLE statement for SQLite
     */
    public String buildBalancesTableCreationSQLite() {
        // SQLite accepts no inline INDEX clauses here, so the balances indexes come from
        // buildSQLiteIndexesForBalances and must run after this statement. last_modified only gets
        // its default on insert; an update changes it only when its SET clause assigns it, as the
        // updateBalances usage example does.
        return String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
            "%s TEXT NOT NULL, " +
            "%s TEXT, " +
            "%s TEXT, " +
            "%s TEXT NOT NULL, " +
            "%s REAL DEFAULT 0.0, " +
            "%s TEXT DEFAULT CURRENT_TIMESTAMP, " +
            "PRIMARY KEY (%s, %s)" +
            ")",
            balancesTable,
            balancesUuid,
            balancesPlayerName,
            balancesDiscordId,
            balancesCurrency,
            balancesBalance,
            balancesLastModified,
            balancesUuid, balancesCurrency
        );
    }
    
    /**
     * Build transactions table CREATE TABLE statement for SQLite
     */
    public String buildTransactionsTableCreationSQLite() {
        // INTEGER PRIMARY KEY AUTOINCREMENT makes id the rowid with increasing values, matching
        // the MySQL AUTO_INCREMENT column. The timestamp is stored as TEXT with CURRENT_TIMESTAMP
        // as its default.
        return String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "%s TEXT NOT NULL, " +
            "%s TEXT, " +
            "%s TEXT NOT NULL, " +
            "%s REAL NOT NULL, " +
            "%s REAL NOT NULL, " +
            "%s REAL NOT NULL, " +
            "%s TEXT NOT NULL, " +
            "%s TEXT, " +
            "%s TEXT DEFAULT CURRENT_TIMESTAMP" +
            ")",
            transactionsTable,
            transactionsId,
            transactionsUuid,
            transactionsDiscordId,
            transactionsCurrency,
            transactionsAmount,
            transactionsOldBalance,
            transactionsNewBalance,
            transactionsType,
            transactionsReason,
            transactionsTimestamp
        );
    }
    
    /**
     * Build SQLite INDEX creation statements for balances table
     */
    public String[] buildSQLiteIndexesForBalances() {
        // Each element is one complete statement. IF NOT EXISTS lets the set be run again on an
        // existing database without error. The index names are fixed strings and do not use the
        // configured table name.
        return new String[] {
            String.format("CREATE INDEX IF NOT EXISTS idx_player_name ON %s(%s)", 
                balancesTable, balancesPlayerName),
            String.format("CREATE INDEX IF NOT EXISTS idx_discord_id ON %s(%s)", 
                balancesTable, balancesDiscordId),
            String.format("CREATE INDEX IF NOT EXISTS idx_currency_balance ON %s(%s, %s DESC)", 
                balancesTable, balancesCurrency, balancesBalance),
            String.format("CREATE INDEX IF NOT EXISTS idx_baltop ON %s(%s, %s DESC)", 
                balancesTable, balancesCurrency, balancesBalance),
            String.format("CREATE INDEX IF NOT EXISTS idx_player_currency ON %s(%s, %s)", 
                balancesTable, balancesUuid, balancesCurrency)
        };
    }
    
    /**
     * Build SQLite INDEX creation statements for transactions table
     */
    public String[] buildSQLiteIndexesForTransactions() {
        // Two statements pair the uuid and the discord id columns with the timestamp, in the
        // default ascending order.
        return new String[] {
            String.format("CREATE INDEX IF NOT EXISTS idx_uuid_timestamp ON %s(%s, %s)", 
                transactionsTable, transactionsUuid, transactionsTimestamp),
            String.format("CREATE INDEX IF NOT EXISTS idx_discord_id_timestamp ON %s(%s, %s)", 
                transactionsTable, transactionsDiscordId, transactionsTimestamp)
        };
    }
}
