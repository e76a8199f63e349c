package relish.economy.api;

import relish.economy.RelishEconomy;

/**
 * Shared context passed to all API handlers.
 * Holds the plugin reference and exposes the configured API token.
 */
public class ApiContext {

    private final RelishEconomy plugin;

    public ApiContext(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /** The running plugin instance. */
    public RelishEconomy plugin() { return plugin; }

    /** API token from config, or null if not configured. */
    public String token() {
        // Read from the config on every call rather than cached, so each request sees the config's
        // current token.
        return plugin.getConfig().getString("rest-api.token", null);
    }
}
