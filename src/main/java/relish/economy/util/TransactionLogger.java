/*
 * Records each balance change as one formatted line appended to a log file under the plugin's
 * "logs" folder. When the database type is sqlite or mysql, the same entry also goes to the
 * database together with the target account's Discord id. log is where every entry ends up. The
 * other methods look up the account asynchronously and work out the old balance from the current
 * balance and the amount, so they must be called after the balance has already changed.
 */
package relish.economy.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import relish.economy.RelishEconomy;

public class TransactionLogger {
    
    private final RelishEconomy plugin;
    private final DateTimeFormatter formatter;
    private final File logFile;
    
    public TransactionLogger(RelishEconomy plugin) {
        this.plugin = plugin;
        this.formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        File logsDir = new File(plugin.getDataFolder(), "logs");
        // A failure here only warns; later writes then fail inside log and are reported as severe
        // there.
        if (!logsDir.exists() && !logsDir.mkdirs()) {
            plugin.getLogger().warning("Failed to create logs directory");
        }

        // The date is taken once, at construction, so an instance that keeps running writes to the
        // file named for its start date.
        String fileName = "transactions_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".log";
        this.logFile = new File(logsDir, fileName);
    }
    
    public void log(String type, UUID executor, UUID target, String currency, double amount, double oldBalance, double newBalance, String reason) {
        // The flag is read on every call and defaults to enabled.
        if (!plugin.getConfig().getBoolean("transaction-log-enabled", true)) {
            return;
        }
        
        String timestamp = LocalDateTime.now().format(formatter);
        
        String logEntry = String.format(
            "[%s] %s | Executor: %s | Target: %s | Currency: %s | Amount: %.2f | Old: %.2f | New: %.2f | Reason: %s",
            timestamp, type, executor, target, currency, amount, oldBalance, newBalance, reason
        );
        
        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().info(logEntry);
        }
        
        // Append mode keeps earlier entries. The writer is opened and closed for each entry, so
        // every line is flushed before the database step.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(logEntry);
            writer.newLine();
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to write to transaction log: " + e.getMessage());
        }
        
        // The value is lowercased, so "MySQL" or "SQLite" also match.
        String dbType = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();
        if (dbType.equals("mysql") || dbType.equals("sqlite")) {
            // The database write runs only once the account lookup completes, which may be after
            // log has returned.
            plugin.getAccountManager().getAccount(target).thenAccept(account -> {
                String discordId = account.getDiscordId();
                plugin.getDatabase().logTransaction(target, discordId, currency, amount, oldBalance, newBalance, type, reason);
            });
        }
    }
    
    public void logPayment(UUID sender, UUID receiver, String currency, double amount) {
        // Each payment is logged as two independent entries, one per account. The sender's amount
        // is negated, e.g. a balance of 70 after paying 30 gives an old balance of 100.
        plugin.getAccountManager().getAccount(sender).thenAccept(senderAccount -> {
            double senderNew = senderAccount.getBalance(currency);
            double senderOld = senderNew + amount;
            log("PAYMENT", sender, sender, currency, -amount, senderOld, senderNew, "Player payment sent");
        });
        
        plugin.getAccountManager().getAccount(receiver).thenAccept(receiverAccount -> {
            double receiverNew = receiverAccount.getBalance(currency);
            // For example, a receiver now holding 50 after receiving 30 is logged with an old
            // balance of 20.
            double receiverOld = receiverNew - amount;
            log("PAYMENT", sender, receiver, currency, amount, receiverOld, receiverNew, "Player payment received");
        });
    }
    
    public void logEcoGive(UUID admin, UUID target, String currency, double amount) {
        plugin.getAccountManager().getAccount(target).thenAccept(account -> {
            double newBalance = account.getBalance(currency);
            double oldBalance = newBalance - amount;
            log("ECO_GIVE", admin, target, currency, amount, oldBalance, newBalance, "Admin give");
        });
    }
    
    public void logEcoTake(UUID admin, UUID target, String currency, double amount) {
        plugin.getAccountManager().getAccount(target).thenAccept(account -> {
            double newBalance = account.getBalance(currency);
            // Old balance is the new balance plus the amount taken, and the amount is logged as
            // negative.
            double oldBalance = newBalance + amount;
            log("ECO_TAKE", admin, target, currency, -amount, oldBalance, newBalance, "Admin take");
        });
    }
    
    public void logEcoSet(UUID admin, UUID target, String currency, double amount) {
        plugin.getAccountManager().getAccount(target).thenAccept(account -> {
            double newBalance = account.getBalance(currency);
            // The previous balance cannot be derived from a set, so 0.0 is recorded as the old
            // balance.
            log("ECO_SET", admin, target, currency, amount, 0.0, newBalance, "Admin set");
        });
    }
    
    public void logTransaction(UUID player, String currency, double amount, String type, String reason) {
        plugin.getAccountManager().getAccount(player).thenAccept(account -> {
            double newBalance = account.getBalance(currency);
            // The amount is signed: a change of -5 leaving 15 is logged with an old balance of 20.
            double oldBalance = newBalance - amount;
            log(type, player, player, currency, amount, oldBalance, newBalance, reason);
        });
    }
}
