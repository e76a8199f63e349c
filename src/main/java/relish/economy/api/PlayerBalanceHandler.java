/*
 * Exposes one player's balances over HTTP. handle authorizes the request, splits its path to find
 * the player UUID and an optional trailing segment, then routes GET to a read of one or all
 * currencies and POST to the mutation that segment names. Every account operation goes through the
 * plugin's account manager, which returns futures that are awaited here for at most TIMEOUT_MS, so
 * the HTTP thread blocks until a result arrives or the wait times out. Request bodies are read
 * with a small hand-written field extractor and checked by requireCurrency and requireAmount, and
 * each outcome is written as a JSON object through EconomyApiServer's response helpers.
 */
package relish.economy.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import relish.economy.model.Account;
import relish.economy.model.Currency;

/**
 * Handles the balance endpoints of a single player.
 *
 * GET  .../balance/                  – full balance map
 * GET  .../balance/{currency}        – single currency
 * POST .../balance/set               – set balance
 * POST .../balance/add               – add
 * POST .../balance/subtract          – subtract
 * POST .../balance/clear             – clear one or all currencies
 * POST .../balance/refresh           – force reload from DB
 */
public class PlayerBalanceHandler implements HttpHandler {

    /**
     * Upper bound, in milliseconds, on each wait for an account-manager future; a wait that runs
     * past 8000 ms throws, and the handlers' catch blocks turn that into a 500 response.
     */
    private static final long TIMEOUT_MS = 8000;
    private final ApiContext ctx;

    public PlayerBalanceHandler(ApiContext ctx) { this.ctx = ctx; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Authorization runs before any path parsing, so a rejected request learns nothing about
        // whether its path or UUID was valid.
        if (EconomyApiServer.rejectUnauthorized(exchange, ctx)) return;

        // Path segments: [4]=uuid, [5]=balance, [6]=optional currency or action
        String path = exchange.getRequestURI().getPath();
        // Only one trailing slash is stripped, so ".../balance/" and ".../balance" split the same
        // way and both reach the full-balance GET.
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // The path starts with "/", so split yields an empty first element; for example,
        // "/a/b/c/<uuid>/balance" gives ["", "a", "b", "c", "<uuid>", "balance"], putting the UUID
        // at index 4.
        String[] parts = path.split("/");
        // Fewer than six parts means there is no UUID and balance segment to read, so the request
        // is refused before the array is indexed.
        if (parts.length < 6) {
            EconomyApiServer.error(exchange, 400, "Invalid path");
            return;
        }

        UUID uuid;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which is mapped
            // to a 400 that echoes the bad segment.
            uuid = UUID.fromString(parts[4]);
        } catch (IllegalArgumentException e) {
            EconomyApiServer.error(exchange, 400, "Invalid UUID: " + parts[4]);
            return;
        }

        String method = exchange.getRequestMethod().toUpperCase();
        // The segment is lower-cased, so both currency names and action names are matched in lower
        // case; it stays null when the path ends at the balance segment.
        String segment = parts.length >= 7 ? parts[6].toLowerCase() : null;

        if (method.equals("GET")) {
            handleGet(exchange, uuid, segment);
        } else if (method.equals("POST") && segment != null) {
            handlePost(exchange, uuid, segment);
        } else {
            // A POST with no trailing segment has no action to run and lands here with 405, as
            // does any method other than GET or POST.
            EconomyApiServer.error(exchange, 405, "Method not allowed");
        }
    }

    // ── GET /balance/  or  /balance/{currency} ─────────────────────────────

    private void handleGet(HttpExchange ex, UUID uuid, String currencySegment) {
        // Reads the account first, then answers with every balance or with one currency's balance
        // depending on whether a segment was given. Any exception, including a timed-out wait, is
        // logged and returned as a 500 that carries its message.
        try {
            Account account = ctx.plugin().getAccountManager().getAccount(uuid)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            // A null account from the manager is reported as a missing player rather than as an
            // error.
            if (account == null) {
                EconomyApiServer.error(ex, 404, "Player not found");
                return;
            }

            // Online status and display name are looked up apart from the balances, so both
            // response shapes carry the same uuid, player_name and online fields.
            boolean online = ctx.plugin().getAccountManager().isPlayerOnline(uuid);
            String name = resolvePlayerName(account, uuid);

            // Full balance map
            if (currencySegment == null) {
                // Each map entry becomes one "name":amount pair; an account with no balances
                // yields "balances":{}.
                Map<String, Double> balances = account.getAllBalances();
                StringJoiner balancesJson = new StringJoiner(",", "{", "}");
                for (Map.Entry<String, Double> e : balances.entrySet()) {
                    balancesJson.add(EconomyApiServer.jsonString(e.getKey()) + ":" +
                           EconomyApiServer.jsonNumber(e.getValue()));
                }
                String data = "{" +
                    "\"uuid\":"        + EconomyApiServer.jsonString(uuid.toString()) + "," +
                    "\"player_name\":" + EconomyApiServer.jsonString(name)            + "," +
                    "\"online\":"      + EconomyApiServer.jsonBool(online)            + "," +
                    "\"balances\":"    + balancesJson +
                "}";
                EconomyApiServer.ok(ex, data);
                return;
            }

            // Single currency
            Currency currency = resolveCurrency(currencySegment);
            // An unknown currency segment gives its own 404, distinct from the player-not-found
            // case above.
            if (currency == null) {
                EconomyApiServer.error(ex, 404, "Currency not found: " + currencySegment);
                return;
            }
            // The balance is read under the currency's registered name, not under the raw
            // lower-cased segment.
            double balance = account.getBalance(currency.getName());
            String data = "{" +
                "\"uuid\":"        + EconomyApiServer.jsonString(uuid.toString())     + "," +
                "\"player_name\":" + EconomyApiServer.jsonString(name)                + "," +
                "\"online\":"      + EconomyApiServer.jsonBool(online)                + "," +
                "\"currency\":"    + EconomyApiServer.jsonString(currency.getName())  + "," +
                "\"balance\":"     + EconomyApiServer.jsonNumber(balance)             +
            "}";
            EconomyApiServer.ok(ex, data);

        } catch (Exception e) {
            ctx.plugin().getLogger().log(Level.WARNING, "[REST-API] GET balance error", e);
            EconomyApiServer.error(ex, 500, "Internal error: " + e.getMessage());
        }
    }

    // ── POST /balance/{action} ─────────────────────────────────────────────

    private void handlePost(HttpExchange ex, UUID uuid, String action) {
        // Dispatches on the lower-cased action segment; a name outside the five known actions gets
        // 404 rather than 405, since the POST method itself was valid.
        switch (action) {
            case "set"      -> handleSet(ex, uuid);
            case "add"      -> handleAdd(ex, uuid);
            case "subtract" -> handleSubtract(ex, uuid);
            case "clear"    -> handleClear(ex, uuid);
            case "refresh"  -> handleRefresh(ex, uuid);
            default         -> EconomyApiServer.error(ex, 404, "Unknown action: " + action);
        }
    }

    // ── POST set ──────────────────────────────────────────────────────────
    // Body: {"currency":"coins","amount":500}

    private void handleSet(HttpExchange ex, UUID uuid) {
        // The currency is checked before the amount, so a body missing both is reported as
        // "Missing field: currency". Each require helper has already written its error response
        // when it returns its sentinel, so the method must return at once to avoid answering
        // twice.
        try {
            BodyParams p = parseBody(ex);
            Currency currency = requireCurrency(ex, p.currency);
            if (currency == null) return;
            double amount = requireAmount(ex, p.amount);
            if (Double.isNaN(amount)) return;

            double newBalance = ctx.plugin().getAccountManager()
                    .setBalanceOffline(uuid, currency.getName(), amount)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            // This handler treats a negative result from the manager as the signal that no such
            // player exists, and answers 404 instead of returning a balance.
            if (newBalance < 0) {
                EconomyApiServer.error(ex, 404, "Player not found");
                return;
            }
            EconomyApiServer.ok(ex, mutationResponse(uuid, currency.getName(), newBalance));
        } catch (Exception e) {
            ctx.plugin().getLogger().log(Level.WARNING, "[REST-API] set error", e);
            EconomyApiServer.error(ex, 500, "Internal error: " + e.getMessage());
        }
    }

    // ── POST add ──────────────────────────────────────────────────────────
    // Body: {"currency":"coins","amount":100}

    private void handleAdd(HttpExchange ex, UUID uuid) {
        // Follows the same validate-then-await flow as handleSet but calls the manager's add
        // operation; negative amounts are rejected, so a deduction can only go through subtract.
        try {
            BodyParams p = parseBody(ex);
            Currency currency = requireCurrency(ex, p.currency);
            if (currency == null) return;
            double amount = requireAmount(ex, p.amount);
            if (Double.isNaN(amount)) return;

            double newBalance = ctx.plugin().getAccountManager()
                    .addBalanceOffline(uuid, currency.getName(), amount)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (newBalance < 0) {
                EconomyApiServer.error(ex, 404, "Player not found");
                return;
            }
            EconomyApiServer.ok(ex, mutationResponse(uuid, currency.getName(), newBalance));
        } catch (Exception e) {
            ctx.plugin().getLogger().log(Level.WARNING, "[REST-API] add error", e);
            EconomyApiServer.error(ex, 500, "Internal error: " + e.getMessage());
        }
    }

    // ── POST subtract ─────────────────────────────────────────────────────
    // Body: {"currency":"coins","amount":50}

    private void handleSubtract(HttpExchange ex, UUID uuid) {
        // Follows the same flow again with the manager's subtract operation; the non-negative
        // amount is the quantity to remove, and the resulting balance comes back in the response.
        try {
            BodyParams p = parseBody(ex);
            Currency currency = requireCurrency(ex, p.currency);
            if (currency == null) return;
            double amount = requireAmount(ex, p.amount);
            if (Double.isNaN(amount)) return;

            double newBalance = ctx.plugin().getAccountManager()
                    .subtractBalanceOffline(uuid, currency.getName(), amount)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (newBalance < 0) {
                EconomyApiServer.error(ex, 404, "Player not found");
                return;
            }
            EconomyApiServer.ok(ex, mutationResponse(uuid, currency.getName(), newBalance));
        } catch (Exception e) {
            ctx.plugin().getLogger().log(Level.WARNING, "[REST-API] subtract error", e);
            EconomyApiServer.error(ex, 500, "Internal error: " + e.getMessage());
        }
    }

    // ── POST clear ────────────────────────────────────────────────────────
    // Body: {"currency":"coins"}  — "currency" is optional

    private void handleClear(HttpExchange ex, UUID uuid) {
        // Unlike the other mutations, clear treats the currency as optional. A missing or blank
        // field leaves currencyName null for the manager, while a named but unknown currency is
        // still a 404.
        try {
            BodyParams p = parseBody(ex);
            String currencyName = null;
            if (p.currency != null && !p.currency.isBlank()) {
                Currency currency = resolveCurrency(p.currency);
                if (currency == null) {
                    EconomyApiServer.error(ex, 404, "Currency not found: " + p.currency);
                    return;
                }
                currencyName = currency.getName();
            }

            // The manager answers with a count of cleared currencies. A negative count is read as
            // player not found; otherwise the count goes straight into the response as a raw
            // integer.
            int cleared = ctx.plugin().getAccountManager()
                    .clearBalanceOffline(uuid, currencyName)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (cleared < 0) {
                EconomyApiServer.error(ex, 404, "Player not found");
                return;
            }
            String data = "{" +
                "\"uuid\":"              + EconomyApiServer.jsonString(uuid.toString()) + "," +
                "\"currencies_cleared\":"+ cleared +
            "}";
            EconomyApiServer.ok(ex, data);
        } catch (Exception e) {
            ctx.plugin().getLogger().log(Level.WARNING, "[REST-API] clear error", e);
            EconomyApiServer.error(ex, 500, "Internal error: " + e.getMessage());
        }
    }

    // ── POST refresh ──────────────────────────────────────────────────────

    private void handleRefresh(HttpExchange ex, UUID uuid) {
        // Forces the account manager to reload the player from the database, then answers with the
        // same full-balance shape as the plain GET so callers can compare the two results
        // directly.
        try {
            Account fresh = ctx.plugin().getAccountManager()
                    .refreshAccountFromDatabase(uuid)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            boolean online = ctx.plugin().getAccountManager().isPlayerOnline(uuid);
            String name = resolvePlayerName(fresh, uuid);
            Map<String, Double> balances = fresh.getAllBalances();
            StringJoiner balancesJson = new StringJoiner(",", "{", "}");
            for (Map.Entry<String, Double> e : balances.entrySet()) {
                balancesJson.add(EconomyApiServer.jsonString(e.getKey()) + ":" +
                       EconomyApiServer.jsonNumber(e.getValue()));
            }
            String data = "{" +
                "\"uuid\":"        + EconomyApiServer.jsonString(uuid.toString()) + "," +
                "\"player_name\":" + EconomyApiServer.jsonString(name)            + "," +
                "\"online\":"      + EconomyApiServer.jsonBool(online)            + "," +
                "\"balances\":"    + balancesJson +
            "}";
            EconomyApiServer.ok(ex, data);
        } catch (Exception e) {
            ctx.plugin().getLogger().log(Level.WARNING, "[REST-API] refresh error", e);
            EconomyApiServer.error(ex, 500, "Internal error: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private record BodyParams(String currency, Double amount) {}

    /** Minimal JSON body parser — extracts "currency" (String) and "amount" (double). */
    private BodyParams parseBody(HttpExchange ex) throws IOException {
        // The whole body is read and trimmed once, then both fields are pulled out independently;
        // either comes back null when absent or unparseable, and the require helpers decide which
        // absence is an error.
        String raw = EconomyApiServer.readBody(ex).trim();
        String currency = extractString(raw, "currency");
        // The amount stays a boxed Double so that an absent field (null) can be told apart from an
        // explicit 0.
        Double amount   = extractDouble(raw, "amount");
        return new BodyParams(currency, amount);
    }

    /** Extracts a JSON string value for the given key, e.g. {"currency":"coins"} → "coins". */
    private static String extractString(String json, String key) {
        // Matches the quoted key text anywhere in the body, then takes the first quoted run after
        // the next colon. For example, {"currency":"coins","amount":5} finds the key, the colon
        // after it and the quotes around coins, returning "coins".
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + search.length());
        if (colon < 0) return null;
        int start = json.indexOf('"', colon + 1);
        if (start < 0) return null;
        int end = json.indexOf('"', start + 1);
        // Without a closing quote the value is treated as absent rather than running to the end of
        // the body.
        if (end < 0) return null;
        return json.substring(start + 1, end);
    }

    /** Extracts a JSON numeric value for the given key, e.g. {"amount":100.5} → 100.5. */
    private static Double extractDouble(String json, String key) {
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + search.length());
        if (colon < 0) return null;
        StringBuilder sb = new StringBuilder();
        // Scans from just after the colon, keeping only digits, '.', signs and exponent letters,
        // and stops at the first other character. For example, {"amount": 100.5} skips the space,
        // collects "100.5" and stops at '}'.
        for (int i = colon + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E') {
                sb.append(c);
            } else if (c == ' ' || c == '\t') {
                // Only spaces and tabs before the number are skipped. A newline or a quote in that
                // position stops the scan with nothing collected, so {"amount":"100"} yields null
                // and is reported as a missing amount.
                if (sb.length() == 0) continue; // skip leading whitespace
                break;
            } else {
                break;
            }
        }
        if (sb.length() == 0) return null;
        try {
            // The kept characters need not form a number, as with "1-2" or "e", so a parse failure
            // is also reported as null.
            return Double.parseDouble(sb.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Resolves the currency from an already-parsed body param, or emits a 400/404 if invalid. */
    private Currency requireCurrency(HttpExchange ex, String name) {
        // Returns null after writing a 400 or 404 itself; callers treat null as meaning the
        // response has already been sent.
        if (name == null || name.isBlank()) {
            EconomyApiServer.error(ex, 400, "Missing field: currency");
            return null;
        }
        Currency c = resolveCurrency(name);
        if (c == null) {
            EconomyApiServer.error(ex, 404, "Currency not found: " + name);
            return null;
        }
        return c;
    }

    /**
     * Returns NaN after writing its own 400. NaN works as the sentinel because every accepted
     * amount is finite; for example, "1e999" parses to infinity and is rejected here.
     */
    private double requireAmount(HttpExchange ex, Double amount) {
        if (amount == null) {
            EconomyApiServer.error(ex, 400, "Missing field: amount");
            return Double.NaN;
        }
        if (amount < 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            EconomyApiServer.error(ex, 400, "Amount must be a non-negative finite number");
            return Double.NaN;
        }
        return amount;
    }

    /** Looks up a currency by name; null if unknown. */
    private Currency resolveCurrency(String name) {
        // When the name comes from a path segment it has already been lower-cased before it
        // reaches the currency manager.
        return ctx.plugin().getCurrencyManager().getCurrency(name);
    }

    private String resolvePlayerName(Account account, UUID uuid) {
        // Falls back from the stored account name to the server's offline-player record, and
        // finally to the UUID text, so player_name is never null in responses.
        if (account != null && account.getPlayerName() != null) return account.getPlayerName();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : uuid.toString();
    }

    /**
     * Builds the shared response body for set, add and subtract, reporting the currency's
     * registered name and the balance the manager returned.
     */
    private String mutationResponse(UUID uuid, String currencyName, double newBalance) {
        return "{" +
            "\"uuid\":"        + EconomyApiServer.jsonString(uuid.toString())   + "," +
            "\"currency\":"    + EconomyApiServer.jsonString(currencyName)      + "," +
            "\"new_balance\":" + EconomyApiServer.jsonNumber(newBalance)        +
        "}";
    }
}
