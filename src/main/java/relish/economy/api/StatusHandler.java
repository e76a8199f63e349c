/*
 * Reports a snapshot of plugin state for authorized GET requests. It gives the online player count
 * from the server, the loaded-account and currency counts from the plugin's managers, the plugin
 * version, and how long this handler has existed.
 */
package relish.economy.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.bukkit.Bukkit;

import relish.economy.RelishEconomy;

/**
 * GET – returns basic plugin and server statistics.
 */
public class StatusHandler implements HttpHandler {

    private final ApiContext ctx;
    /**
     * Captured when the handler is constructed, so uptime_ms counts from the handler's creation
     * rather than from server start; a request made 90000 ms after construction reports 90000.
     */
    private final long startTime = System.currentTimeMillis();

    public StatusHandler(ApiContext ctx) { this.ctx = ctx; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (EconomyApiServer.rejectUnauthorized(exchange, ctx)) return;
        if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
            EconomyApiServer.error(exchange, 405, "Method not allowed");
            return;
        }

        RelishEconomy plugin = ctx.plugin();
        int onlinePlayers   = Bukkit.getOnlinePlayers().size();
        int loadedAccounts  = plugin.getAccountManager().getLoadedAccountCount();
        int currencies      = plugin.getCurrencyManager().getAllCurrencies().size();
        long uptimeMs       = System.currentTimeMillis() - startTime;
        String version      = plugin.getDescription().getVersion();

        // The counts and the uptime are plain Java integers concatenated directly, so they are
        // emitted as JSON numbers without going through jsonNumber.
        String data = "{" +
            "\"plugin\":"          + EconomyApiServer.jsonString("RelishEconomy")   + "," +
            "\"version\":"         + EconomyApiServer.jsonString(version)            + "," +
            "\"online_players\":"  + onlinePlayers                                   + "," +
            "\"loaded_accounts\":" + loadedAccounts                                  + "," +
            "\"currencies\":"      + currencies                                      + "," +
            "\"uptime_ms\":"       + uptimeMs +
        "}";

        EconomyApiServer.ok(exchange, data);
    }
}
