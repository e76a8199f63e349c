// Stand-in for the Paper/Bukkit API class org.bukkit.configuration.InvalidConfigurationException: text that is not
// a valid YAML configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        // The message is the cause's own message, unlike Bukkit's super(cause), which gives the
        // cause's toString.
        super(cause.getMessage(), cause);
    }
}
