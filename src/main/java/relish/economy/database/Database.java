/*
 * Picks one storage backend from the plugin configuration when constructed and forwards every call
 * to it unchanged, so the rest of the plugin works against this class alone. The choice is made
 * once; a changed setting takes effect only in a newly built instance. connect and disconnect run
 * synchronously, while the data methods hand back the backend's futures as they are.
 */
package relish.economy.database;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import relish.economy.RelishEconomy;
import relish.economy.model.Account;
import relish.economy.model.TransactionEntry;
import relish.economy.model.TransactionSortMode;

public class Database {

    private final IDatabase implementation;

    public Database(RelishEconomy plugin) {
        this.implementation = createDatabase(plugin);
    }

    private static IDatabase createDatabase(RelishEconomy plugin) {
        // Lower-casing lets values such as MySQL or SQLITE match the cases below.
        String type = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();

        switch (type) {
            case "mysql":
                String host = plugin.getConfig().getString("database.mysql.host", "localhost");
                int port = plugin.getConfig().getInt("database.mysql.port", 3306);
                String database = plugin.getConfig().getString("database.mysql.database", "relisheconomy");
                String username = plugin.getConfig().getString("database.mysql.username", "root");
                // Every MySQL setting has a default, so a partly filled section still builds a
                // MySQLDatabase here without error.
                String password = plugin.getConfig().getString("database.mysql.password", "");

                plugin.debug("Using MySQL database");
                return new MySQLDatabase(plugin, host, port, database, username, password);

            case "sqlite":
            // Any value other than mysql, including a misspelling, falls back to SQLite; only a
            // debug message shows which backend was chosen.
            default:
                plugin.debug("Using SQLite database");
                return new SQLiteDatabase(plugin);
        }
    }

    public boolean connect() {
        return implementation.connect();
    }

    public void disconnect() {
        implementation.disconnect();
    }

    public CompletableFuture<Account> loadAccount(UUID playerId) {
        return implementation.loadAccount(playerId);
    }

    public CompletableFuture<Void> saveAccount(Account account) {
        return implementation.saveAccount(account);
    }

    public CompletableFuture<Long> getAccountLastModified(UUID playerId) {
        return implementation.getAccountLastModified(playerId);
    }


    public CompletableFuture<Map<UUID, Double>> getTopBalances(String currency, int limit) {
        return implementation.getTopBalances(currency, limit);
    }

    public CompletableFuture<Double> getTotalInCirculation(String currency) {
        return implementation.getTotalInCirculation(currency);
    }

    public CompletableFuture<Integer> resetCurrency(String currency) {
        return implementation.resetCurrency(currency);
    }


    public CompletableFuture<Void> logTransaction(
            UUID playerId, String discordId, String currency,
            double amount, double oldBalance, double newBalance,
            String type, String reason) {
        // The three doubles pass on in the order they arrive. Swapping amount, oldBalance or
        // newBalance at a call site compiles without complaint and logs wrong figures.
        return implementation.logTransaction(playerId, discordId, currency, amount, oldBalance, newBalance, type, reason);
    }

    public CompletableFuture<List<TransactionEntry>> getTransactions(
            UUID playerId, int limit, int offset, TransactionSortMode sortMode) {
        return implementation.getTransactions(playerId, limit, offset, sortMode);
    }

    public CompletableFuture<Integer> getTransactionCount(UUID playerId) {
        return implementation.getTransactionCount(playerId);
    }

    /**
     * Exposes the concrete backend for code where its type matters, as in DatabaseHealthCheck,
     * which can test only MySQLDatabase and SQLiteDatabase.
     */
    public IDatabase getImplementation() {
        return implementation;
    }
}
