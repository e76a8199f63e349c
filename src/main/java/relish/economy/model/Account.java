/*
 * Holds one player's balances per currency in a map keyed by currency name, along with an optional
 * player name, an optional discordId and a new-account flag. Amounts are plain doubles with no
 * bounds checks, and a currency with no entry reads as 0.
 */
package relish.economy.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Account {

    private static final int MAX_PLAYER_NAME_LENGTH = 32;
    
    private final UUID playerId;
    private String playerName;
    private String discordId;
    /**
     * An absent key means 0 for every reader method here.
     */
    private final Map<String, Double> balances;
    private boolean isNewAccount;
    
    public Account(UUID playerId) {
        this.playerId = playerId;
        this.playerName = null;
        this.discordId = null;
        this.balances = new HashMap<>();
        this.isNewAccount = false;
    }

    public Account(UUID playerId, String discordId) {
        this.playerId = playerId;
        this.playerName = null; 
        // Both null and empty become null, so a constructor never leaves an empty discordId.
        this.discordId = discordId != null && !discordId.isEmpty() ? discordId : null;
        this.balances = new HashMap<>();
        this.isNewAccount = false;
    }

    public Account(UUID playerId, String discordId, boolean isNewAccount) {
        // Delegates with a null name, so the account has no player name until setPlayerName is
        // called.
        this(playerId, null, discordId, isNewAccount);
    }

    public Account(UUID playerId, String playerName, String discordId, boolean isNewAccount) {
        this.playerId = playerId;
        this.playerName = sanitizePlayerName(playerName);
        this.discordId = discordId != null && !discordId.isEmpty() ? discordId : null;
        this.balances = new HashMap<>();
        this.isNewAccount = isNewAccount;
    }

    public UUID getPlayerId() {
        return playerId;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public void setPlayerName(String playerName) {
        this.playerName = sanitizePlayerName(playerName);
    }
    
    public String getDiscordId() {
        return discordId;
    }
    
    public void setDiscordId(String discordId) {
        this.discordId = discordId;
    }

    public double getBalance(String currencyName) {
        return balances.getOrDefault(currencyName, 0.0);
    }

    public void setBalance(String currencyName, double amount) {
        balances.put(currencyName, amount);
    }

    public void addBalance(String currencyName, double amount) {
        // A currency with no entry starts from 0, so adding 5 to it stores 5.
        balances.put(currencyName, getBalance(currencyName) + amount);
    }

    public void subtractBalance(String currencyName, double amount) {
        // No lower bound is enforced: subtracting 30 from 20 stores -10. Call hasBalance first to
        // prevent this.
        balances.put(currencyName, getBalance(currencyName) - amount);
    }
    
    public boolean hasBalance(String currencyName, double amount) {
        // The check is inclusive, so a balance of 10 has 10.
        return getBalance(currencyName) >= amount;
    }

    public Map<String, Double> getAllBalances() {
        // Returns a copy, so changes to the returned map never reach the account.
        return new HashMap<>(balances);
    }

    public void clearBalances() {
        balances.clear();
    }
    
    public boolean isNewAccount() {
        return isNewAccount;
    }

    public void setNewAccount(boolean newAccount) {
        isNewAccount = newAccount;
    }

    /**
     * Trims, turns a blank name into null and keeps at most 32 characters. For example, "  Steve "
     * becomes "Steve", and a 40-character name keeps its first 32.
     */
    private String sanitizePlayerName(String name) {
        if (name == null) {
            return null;
        }

        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.length() > MAX_PLAYER_NAME_LENGTH) {
            return trimmed.substring(0, MAX_PLAYER_NAME_LENGTH);
        }
        return trimmed;
    }
}
