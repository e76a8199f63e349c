/*
 * Holds one currency's fixed settings and turns amounts into display text. formatValue formats the
 * magnitude, switching to a K, M or B suffix at the rounding-aware thresholds, with two decimals
 * or whole numbers depending on decimalsEnabled, then adds a minus sign for negatives. format
 * wraps that text in the currency's color tag, symbol and a reset tag.
 */
package relish.economy.model;

public class Currency {

    private final String name;
    private final String symbol;
    private final String displayName;
    private final String color;
    private final boolean isDefault;
    private final double startingBalance;
    private final boolean paymentsEnabled;
    private final String permission;

    private final boolean decimalsEnabled;

    public Currency(String name, String symbol, String displayName, String color, boolean isDefault, double startingBalance) {
        // Shorthand that enables payments and decimals and sets no permission.
        this(name, symbol, displayName, color, isDefault, startingBalance, true, null, true);
    }

    public Currency(String name, String symbol, String displayName, String color, boolean isDefault, double startingBalance, boolean paymentsEnabled, String permission, boolean decimalsEnabled) {
        this.name = name;
        this.symbol = symbol;
        this.displayName = displayName;
        // A null or empty color falls back to a white tag, so format never inserts the text null.
        this.color = color != null && !color.isEmpty() ? color : "<white>";
        this.isDefault = isDefault;
        this.startingBalance = startingBalance;
        this.paymentsEnabled = paymentsEnabled;
        this.permission = permission;
        this.decimalsEnabled = decimalsEnabled;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColor() {
        return color;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public double getStartingBalance() {
        return startingBalance;
    }
    
    public boolean isPaymentsEnabled() {
        return paymentsEnabled;
    }

    public String getPermission() {
        return permission;
    }

    public boolean hasPermissionRequirement() {
        // An empty permission string counts as no requirement.
        return permission != null && !permission.isEmpty();
    }

    public boolean isDecimalsEnabled() {
        return decimalsEnabled;
    }

    public String formatValue(double amount) {
        double abs = Math.abs(amount);
        String suffix = "";
        double value = abs;

        // From where rounding to the shown digits reaches 1000 of the lower suffix
        if (abs >= (decimalsEnabled ? 999_995_000 : 999_500_000)) {
            // No suffix exists above B, so 1.5e12 prints as 1500B.
            value = abs / 1_000_000_000.0;
            suffix = "B";
        } else if (abs >= (decimalsEnabled ? 999_995 : 999_500)) {
            // Example with decimals on: 999_995 lands here as 0.999995, prints as 1.00 and trims
            // to 1M. One less stays in K and prints 999.99K.
            value = abs / 1_000_000.0;
            suffix = "M";
        } else if (abs >= 1000) {
            value = abs / 1000.0;
            suffix = "K";
        }

        String number;
        if (suffix.isEmpty()) {
            if (!decimalsEnabled) {
                // The cast truncates, so 12.9 prints as 12 with decimals off.
                number = String.format(java.util.Locale.US, "%,d", (long) abs);
            } else {
                number = String.format(java.util.Locale.US, "%,.2f", abs);
                // Whole amounts drop the .00, so 5.0 becomes 5, while 5.5 stays 5.50.
                if (number.endsWith(".00")) {
                    number = number.substring(0, number.length() - 3);
                }
            }
        } else {
            if (!decimalsEnabled) {
                // round to whole number for abbreviated
                number = String.format(java.util.Locale.US, "%.0f", value);
            } else {
                number = String.format(java.util.Locale.US, "%.2f", value);
            }
            // Trims only when a dot is present. Otherwise 100 from 100_000 with decimals off would
            // lose its zeros and read 1K.
            if (number.contains(".")) {
                // Strips trailing zeros, so 1.50 becomes 1.5 and 2.00 becomes "2." before the dot
                // is removed below.
                number = number.replaceAll("0+$", "");
                if (number.endsWith(".")) {
                    number = number.substring(0, number.length() - 1);
                }
            }
            number = number + suffix;
        }

        // The sign goes on last, in front of the formatted magnitude, so -1500 gives -1.5K.
        return amount < 0 ? "-" + number : number;
    }

    public String format(double amount) {
        // Example with symbol $ and the default color: 1500 becomes <white>$1.5K<reset>.
        return color + symbol + formatValue(amount) + "<reset>";
    }

}
