package relish.economy.database.schema;

/**
 * SQL query builder for database operations
 * Builds query strings from the configured table and column names
 */
public class QueryBuilder {
    
    /**
     * Keeps a reference to the config, not copies of its names, so each call reads the current
     * fields and a later loadFromConfig changes the SQL produced afterwards.
     */
    private final SchemaConfig schema;
    
    public QueryBuilder(SchemaConfig schema) {
        this.schema = schema;
    }
    
    // =============================================
    // SELECT QUERIES
    // =============================================
    
    /**
     * SELECT with custom WHERE clause
     * Usage: selectFromBalances("SUM(balance), currency", "currency = ? GROUP BY currency ORDER BY SUM(balance) DESC LIMIT ?")
     */
    public String selectFromBalances(String columns, String whereClause) {
        // The clause is inserted verbatim after WHERE, so it may also carry GROUP BY, ORDER BY and
        // LIMIT as in the usage; the caller binds its ? placeholders in order.
        return String.format("SELECT %s FROM %s WHERE %s", 
            columns, schema.balancesTable, whereClause);
    }
    
    /**
     * SELECT without WHERE clause
     * Usage: selectFromBalancesNoWhere("COUNT(DISTINCT " + schema.balancesUuid + ")")
     */
    public String selectFromBalancesNoWhere(String columns) {
        return String.format("SELECT %s FROM %s", columns, schema.balancesTable);
    }
    
    /**
     * SELECT from transactions table
     * Usage: selectFromTransactions("*", "uuid = ? AND currency = ? ORDER BY timestamp DESC LIMIT ?")
     */
    public String selectFromTransactions(String columns, String whereClause) {
        return String.format("SELECT %s FROM %s WHERE %s", 
            columns, schema.transactionsTable, whereClause);
    }
    
    // =============================================
    // INSERT QUERIES
    // =============================================
    
    /**
     * INSERT for balances table
     */
    public String insertIntoBalances() {
        // The caller binds parameters 1 to 5 as uuid, player name, discord id, currency, balance;
        // last_modified is left out so its column default fills it.
        return String.format(
            "INSERT INTO %s (%s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?)",
            schema.balancesTable,
            schema.balancesUuid,
            schema.balancesPlayerName,
            schema.balancesDiscordId,
            schema.balancesCurrency,
            schema.balancesBalance
        );
    }
    
    /**
     * INSERT for transactions table
     */
    public String insertIntoTransactions() {
        // Eight parameters in the listed order; id and timestamp are omitted so the auto-increment
        // and the CURRENT_TIMESTAMP default supply them.
        return String.format(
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
    }
    
    // =============================================
    // UPDATE QUERIES
    // =============================================
    
    /**
     * UPDATE balances table
     * Usage: updateBalances(
     *          schema.balancesBalance + " = ?, " + schema.balancesLastModified + " = CURRENT_TIMESTAMP",
     *          schema.balancesUuid + " = ? AND " + schema.balancesCurrency + " = ?"
     *        )
     */
    public String updateBalances(String setClause, String whereClause) {
        // SET placeholders come before WHERE placeholders, so in the usage example balance is
        // parameter 1, uuid 2 and currency 3.
        return String.format("UPDATE %s SET %s WHERE %s", 
            schema.balancesTable, setClause, whereClause);
    }
    
    // =============================================
    // DELETE QUERIES
    // =============================================
    
    /**
     * DELETE from balances table
     * Usage: deleteFromBalances(schema.balancesUuid + " = ? AND " + schema.balancesCurrency + " = ?")
     */
    public String deleteFromBalances(String whereClause) {
        // A condition is required here; this builder has no form without WHERE.
        return String.format("DELETE FROM %s WHERE %s", 
            schema.balancesTable, whereClause);
    }
}
