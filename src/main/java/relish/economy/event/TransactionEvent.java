/*
 * A Bukkit event that reports one balance change: the player, the currency, the amount, the
 * balances before and after, the kind of change and a reason. All fields are final and set only in
 * the constructor, so listeners read a fixed snapshot. The class does not implement Cancellable,
 * so listeners can observe the change but have no way to cancel it. One static HandlerList is
 * shared by all instances and returned by both getHandlers and getHandlerList.
 */
package relish.economy.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TransactionEvent extends Event {
    /**
     * Bukkit looks up listeners through the static getHandlerList, so the instance getHandlers
     * must return this same list or registered listeners would not be called.
     */
    private static final HandlerList handlers = new HandlerList();
    
    private final UUID playerId;
    private final String currency;
    private final double amount;
    private final double oldBalance;
    private final double newBalance;
    private final TransactionType type;
    private final String reason;
    
    public TransactionEvent(UUID playerId,      // Player's unique identifier
                           String currency,     // Currency code
                           double amount,       // Amount of the transaction
                           double oldBalance,   // Previous balance
                           double newBalance,   // New balance
                           TransactionType type,// Type of transaction
                           String reason) {     // Reason for the transaction
        this.playerId = playerId;
        this.currency = currency;
        this.amount = amount;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
        this.type = type;
        this.reason = reason;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public String getCurrency() {
        return currency;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public double getOldBalance() {
        return oldBalance;
    }
    
    public double getNewBalance() {
        return newBalance;
    }
    
    public TransactionType getType() {
        return type;
    }
    
    public String getReason() {
        return reason;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
    
    /**
     * A transfer is represented by two kinds, a send and a receive, one for each side of the
     * transfer.
     */
    public enum TransactionType {
        SET,
        ADD,
        SUBTRACT,
        TRANSFER_SEND,
        TRANSFER_RECEIVE,
        EXCHANGE
    }
}
