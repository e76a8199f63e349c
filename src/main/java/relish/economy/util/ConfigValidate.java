package relish.economy.util;

import relish.economy.RelishEconomy;

/**
 * ConfigValidate - Validates config values and sanitizes user input
 * 
 * Prevents crashes from invalid config values and protects against
 * malicious input like SQL injection, overflow attacks, etc.
 */
public class ConfigValidate {
    
    private final RelishEconomy plugin;
    
    // Absolute limits to prevent overflow attacks
    private static final double ABSOLUTE_MIN_AMOUNT = 0.01;
    /**
     * Used only as the fallback when "max-balance" is absent from the config. The config value can
     * set a higher or lower ceiling.
     */
    private static final double ABSOLUTE_MAX_AMOUNT = 999_999_999_999.99;
    private static final int MAX_STRING_LENGTH = 1000;
    private static final int MAX_PLAYER_NAME_LENGTH = 32;
    
    public ConfigValidate(RelishEconomy plugin) {
        this.plugin = plugin;
    }
    
    // ==================== Amount Validation ====================
    
    /**
     * Sanitize and validate a money amount (very strict)
     */
    public double sanitizeAmount(double amount) {
        // Protect against NaN and Infinity
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            plugin.getLogger().warning("Invalid amount detected (NaN/Infinite), using minimum");
            return 0.0;
        }
        
        // Get configured max balance
        double maxBalance = plugin.getConfig().getDouble("max-balance", ABSOLUTE_MAX_AMOUNT);
        
        // Clamp within acceptable range
        if (amount <= 0) {
            // Zero and negative amounts both become 0.0, so callers cannot tell a rejected amount
            // from zero. For example, -5 gives 0.0, and 1500 with max-balance 1000 gives 1000.
            return 0.0;
        }
        // max-balance is read on every call, so a config reload takes effect without rebuilding
        // this object.
        if (amount > maxBalance) {
            return maxBalance;
        }
        
        return amount;
    }
    
    /**
     * Clamp balance to valid range
     */
    public double clampBalance(double balance) {
        // Protect against NaN and Infinity
        if (Double.isNaN(balance) || Double.isInfinite(balance)) {
            plugin.getLogger().warning("Invalid balance detected (NaN/Infinite), resetting to 0");
            return 0.0;
        }
        
        double maxBalance = plugin.getConfig().getDouble("max-balance", ABSOLUTE_MAX_AMOUNT);
        
        // Unlike sanitizeAmount, a zero balance passes unchanged, and every correction is logged.
        if (balance < 0) {
            plugin.getLogger().warning("Negative balance detected: " + balance + ", resetting to 0");
            return 0.0;
        }
        
        if (balance > maxBalance) {
            plugin.getLogger().warning("Balance exceeds maximum: " + balance + ", clamping to " + maxBalance);
            return maxBalance;
        }
        
        return balance;
    }
    
    // ==================== Player Name Validation ====================
    
    /**
     * Sanitize and validate player name
     */
    public String sanitizePlayerName(String playerName) {
        // Null or empty input yields null, so callers must handle a null name.
        if (playerName == null || playerName.isEmpty()) {
            return null;
        }
        
        // Remove surrounding whitespace
        playerName = playerName.trim();
        
        // Check length
        if (playerName.length() > MAX_PLAYER_NAME_LENGTH) {
            // Length is measured after trimming, so "  abc  " counts as 3.
            plugin.getLogger().warning("Player name too long: " + playerName);
            return null;
        }
        
        // Check for valid characters (alphanumeric, underscore, dot and dash)
        if (!playerName.matches("[a-zA-Z0-9_.-]+")) {
            // ASCII only, and "+" needs at least one character, so a whitespace-only name trims to
            // "" and is rejected here.
            plugin.getLogger().warning("Invalid player name characters: " + playerName);
            return null;
        }
        
        return playerName;
    }
    
    // ==================== Currency Name Validation ====================
    
    /**
     * Sanitize and validate currency name
     */
    public String sanitizeCurrencyName(String currencyName) {
        // Only null or empty input falls back to the default currency. Every other failure below
        // returns null.
        if (currencyName == null || currencyName.isEmpty()) {
            return plugin.getCurrencyManager().getDefaultCurrency().getName();
        }
        
        // Convert to lowercase and trim
        currencyName = currencyName.toLowerCase().trim();
        
        // Check length
        if (currencyName.length() > MAX_PLAYER_NAME_LENGTH) {
            // Currency names share the 32-character player-name limit.
            plugin.getLogger().warning("Currency name too long: " + currencyName);
            return null;
        }
        
        // Check for valid characters
        if (!currencyName.matches("[a-z0-9_-]+")) {
            // The input was lower-cased first, so "Gold" passes as "gold", and that lower-case
            // form is what gets checked and returned.
            plugin.getLogger().warning("Invalid currency name characters: " + currencyName);
            return null;
        }
        
        // Check if currency exists
        if (!plugin.getCurrencyManager().currencyExists(currencyName)) {
            plugin.getLogger().warning("Currency does not exist: " + currencyName);
            return null;
        }
        
        return currencyName;
    }
    
    // ==================== String Validation ====================
    
    /**
     * Sanitize general string input
     */
    public String sanitizeString(String input, int maxLength) {
        // Never returns null. maxLength must not be negative, or substring throws.
        if (input == null) {
            return "";
        }
        
        // Trim
        input = input.trim();
        
        // Truncate if too long
        if (input.length() > maxLength) {
            return input.substring(0, maxLength);
        }
        
        return input;
    }
    
    // ==================== Numeric Range Validation ====================
    
    /**
     * Clamp an integer value between min and max
     */
    public int clampInt(int value, int min, int max) {
        // Assumes min <= max. If min > max, a value below min still returns min.
        if (value < min) {
            plugin.getLogger().warning("Value " + value + " below minimum " + min + ", clamping");
            return min;
        }
        if (value > max) {
            plugin.getLogger().warning("Value " + value + " above maximum " + max + ", clamping");
            return max;
        }
        return value;
    }
    
    /**
     * Clamp a long value between min and max
     */
    public long clampLong(long value, long min, long max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    
    /**
     * Clamp a double value between min and max
     */
    public double clampDouble(double value, double min, double max) {
        // NaN and both infinities return min, so +Infinity does not map to max.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            plugin.getLogger().warning("Invalid double value (NaN/Infinite), using minimum");
            return min;
        }
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    
    // ==================== Validation Checks ====================
    
    /**
     * Check if an amount is valid (positive and within limits)
     */
    public boolean isValidAmount(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return false;
        }
        
        double maxBalance = plugin.getConfig().getDouble("max-balance", ABSOLUTE_MAX_AMOUNT);
        // Strictly positive, whereas isValidBalance also accepts 0.
        return amount > 0 && amount <= maxBalance;
    }
    
    /**
     * Check if a balance is valid (non-negative and within limits)
     */
    public boolean isValidBalance(double balance) {
        if (Double.isNaN(balance) || Double.isInfinite(balance)) {
            return false;
        }
        
        double maxBalance = plugin.getConfig().getDouble("max-balance", ABSOLUTE_MAX_AMOUNT);
        return balance >= 0 && balance <= maxBalance;
    }
    
    /**
     * Check if an exchange rate is valid (positive and reasonable)
     */
    public boolean isValidExchangeRate(double rate) {
        // The upper bound of 1,000,000 is fixed and exclusive, not taken from the config.
        return !Double.isNaN(rate) && !Double.isInfinite(rate) && rate > 0 && rate < 1_000_000;
    }
    
    // ==================== Arithmetic Safety ====================
    
    /**
     * Safely add two amounts (prevent overflow)
     */
    public double calculateSafeAddition(double current, double toAdd) {
        // Validate inputs
        if (!isValidBalance(current)) {
            // An invalid current balance is repaired through clampBalance rather than rejected, so
            // an invalid toAdd still returns the repaired balance.
            plugin.getLogger().severe("Invalid current balance: " + current);
            current = clampBalance(current);
        }
        
        if (!isValidAmount(toAdd)) {
            plugin.getLogger().severe("Invalid amount to add: " + toAdd);
            return current;
        }
        
        double maxBalance = plugin.getConfig().getDouble("max-balance", ABSOLUTE_MAX_AMOUNT);
        double result = current + toAdd;
        
        // Check for overflow
        if (result > maxBalance || result < current) {
            plugin.getLogger().warning("Addition would overflow, clamping to max balance");
            return maxBalance;
        }
        
        return result;
    }
    
    /**
     * Safely subtract two amounts (prevent negative)
     */
    public double calculateSafeSubtraction(double current, double toSubtract) {
        // Validate inputs
        if (!isValidBalance(current)) {
            plugin.getLogger().severe("Invalid current balance: " + current);
            current = clampBalance(current);
        }
        
        if (!isValidAmount(toSubtract)) {
            plugin.getLogger().severe("Invalid amount to subtract: " + toSubtract);
            return current;
        }
        
        double result = current - toSubtract;
        
        // Ensure non-negative
        if (result < 0) {
            plugin.getLogger().warning("Subtraction would result in negative balance, returning 0");
            return 0.0;
        }
        
        return result;
    }
    
    /**
     * Safely multiply amount (for exchange rates, etc.)
     */
    public double calculateSafeMultiplication(double value, double multiplier) {
        // Validate inputs
        if (Double.isNaN(value) || Double.isInfinite(value) || 
            Double.isNaN(multiplier) || Double.isInfinite(multiplier)) {
            plugin.getLogger().severe("Invalid multiplication operands");
            return value;
        }
        
        double maxBalance = plugin.getConfig().getDouble("max-balance", ABSOLUTE_MAX_AMOUNT);
        double result = value * multiplier;
        
        // Check for overflow/NaN/Infinity
        if (Double.isNaN(result) || Double.isInfinite(result) || result > maxBalance) {
            plugin.getLogger().warning("Multiplication would overflow, clamping to max balance");
            return maxBalance;
        }
        
        // A negative multiplier floors the result to 0.0.
        if (result < 0) {
            return 0.0;
        }
        
        return result;
    }
    
    // ==================== Cooldown Validation ====================
    
    /**
     * Check if a cooldown is still active
     */
    public boolean isWithinCooldown(long lastUsed, long cooldownSeconds) {
        // A cooldown of zero or less disables the check. lastUsed must be in epoch seconds, not
        // milliseconds.
        if (cooldownSeconds <= 0) {
            return false;
        }
        
        long now = System.currentTimeMillis() / 1000;
        long elapsed = now - lastUsed;
        
        // A lastUsed in the future gives a negative elapsed, so the cooldown stays active.
        return elapsed < cooldownSeconds;
    }
    
    /**
     * Get remaining cooldown time in seconds
     */
    public long getRemainingCooldown(long lastUsed, long cooldownSeconds) {
        if (cooldownSeconds <= 0) {
            return 0;
        }
        
        long now = System.currentTimeMillis() / 1000;
        long elapsed = now - lastUsed;
        long remaining = cooldownSeconds - elapsed;
        
        // Never negative. With a cooldown of 60 and 45 seconds elapsed, this gives 15.
        return Math.max(0, remaining);
    }
    
    // ==================== SQL Injection Prevention ====================
    
    /**
     * Escape special characters for SQL
     */
    public String escapeString(String input) {
        // Null becomes "". Backslash must be escaped first, or the backslashes added for quotes
        // and newlines would be doubled again.
        if (input == null) {
            return "";
        }
        
        // Replace common SQL special characters
        return input
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }
    
    /**
     * Check if string contains potential SQL injection attempts
     */
    public boolean isPotentialSQLInjection(String input) {
        if (input == null) {
            return false;
        }
        
        // Lower-casing makes every keyword match case-insensitive.
        String lower = input.toLowerCase();
        
        // Check for common SQL injection patterns
        String[] sqlKeywords = {
            "drop", "delete", "truncate", "alter", "update", "insert",
            "--", "/*", "*/", "xp_", "sp_"
        };
        
        for (String keyword : sqlKeywords) {
            // Words count only as whole words, so "updated" or "raindrop" pass
            boolean word = Character.isLetter(keyword.charAt(keyword.length() - 1));
            if (word ? java.util.regex.Pattern.compile("\\b" + keyword + "\\b").matcher(lower).find() : lower.contains(keyword)) {
                plugin.getLogger().warning("Potential SQL injection detected in input: " + input);
                return true;
            }
        }
        
        return false;
    }
}
