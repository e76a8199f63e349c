/*
 * Sets out the contract each storage backend implements. It covers synchronous connect and
 * disconnect, plus asynchronous operations returning futures for accounts and their last-modified
 * time, top balances, circulation totals, currency resets and the transaction log. Database
 * forwards each call to one chosen implementation. DatabaseHealthCheck can test only the
 * MySQLDatabase and SQLiteDatabase implementations.
 */
package relish.economy.database;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import relish.economy.model.Account;
import relish.economy.model.TransactionEntry;
import relish.economy.model.TransactionSortMode;

public interface IDatabase {

    boolean connect();

    void disconnect();

    CompletableFuture<Account> loadAccount(UUID playerId);

    CompletableFuture<Void> saveAccount(Account account);

    CompletableFuture<Long> getAccountLastModified(UUID playerId);

    CompletableFuture<Map<UUID, Double>> getTopBalances(String currency, int limit);

    CompletableFuture<Double> getTotalInCirculation(String currency);

    CompletableFuture<Integer> resetCurrency(String currency);

    CompletableFuture<Void> logTransaction(
            UUID playerId,
            String discordId,
            String currency,
            double amount,
            double oldBalance,
            double newBalance,
            String type,
            String reason
    );

    CompletableFuture<List<TransactionEntry>> getTransactions(
            UUID playerId,
            int limit,
            int offset,
            TransactionSortMode sortMode
    );

    CompletableFuture<Integer> getTransactionCount(UUID playerId);
}
