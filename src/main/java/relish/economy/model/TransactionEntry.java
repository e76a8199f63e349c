/*
 * Immutable record of currency, amount, old and new balance, type, reason, timestamp.
 */
package relish.economy.model;

import java.time.LocalDateTime;

public record TransactionEntry(String currency, double amount, double oldBalance, double newBalance, String type, String reason, LocalDateTime timestamp) {
}
