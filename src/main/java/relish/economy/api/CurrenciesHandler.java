/*
 * Serves the currency list as a JSON array. After the shared authorization check and a GET-only
 * method check, it reads every currency from the currency manager. Each currency becomes one
 * object with its name, symbol, display name, default flag, decimals flag, starting balance and
 * payments flag.
 */
package relish.economy.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.StringJoiner;

import relish.economy.model.Currency;

/**
 * GET – list all registered currencies.
 */
public class CurrenciesHandler implements HttpHandler {

    private final ApiContext ctx;

    public CurrenciesHandler(ApiContext ctx) { this.ctx = ctx; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A true result means the request has already been answered, so the handler stops before
        // doing any work.
        if (EconomyApiServer.rejectUnauthorized(exchange, ctx)) return;
        if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
            EconomyApiServer.error(exchange, 405, "Method not allowed");
            return;
        }

        Collection<Currency> currencies = ctx.plugin().getCurrencyManager().getAllCurrencies();
        StringJoiner arr = new StringJoiner(",", "[", "]");
        // With no registered currencies the joiner still emits its prefix and suffix, so the body
        // is the empty array "[]".
        for (Currency c : currencies) {
            // Text goes through jsonString and the starting balance through jsonNumber, so every
            // value is rendered by the server's shared helpers rather than concatenated raw.
            arr.add("{" +
                "\"name\":"            + EconomyApiServer.jsonString(c.getName())         + "," +
                "\"symbol\":"          + EconomyApiServer.jsonString(c.getSymbol())       + "," +
                "\"display_name\":"    + EconomyApiServer.jsonString(c.getDisplayName())  + "," +
                "\"default\":"         + EconomyApiServer.jsonBool(c.isDefault())         + "," +
                "\"decimals_enabled\":"+ EconomyApiServer.jsonBool(c.isDecimalsEnabled()) + "," +
                "\"starting_balance\":"+ EconomyApiServer.jsonNumber(c.getStartingBalance())+ "," +
                "\"payments_enabled\":"+ EconomyApiServer.jsonBool(c.isPaymentsEnabled())   +
            "}");
        }
        EconomyApiServer.ok(exchange, arr.toString());
    }
}
