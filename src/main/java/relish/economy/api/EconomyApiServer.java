/*
 * Serves a JSON HTTP API for the economy on the JDK's built-in HttpServer. start binds a port,
 * routes three path prefixes to handlers that share one ApiContext, and runs requests on a small
 * fixed thread pool. The static helpers are what those handlers call: rejectUnauthorized gates a
 * request on the bearer token, ok and error wrap a payload in the success envelope and close the
 * exchange, and jsonString, jsonNumber and jsonBool build JSON text by hand.
 */
package relish.economy.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import relish.economy.RelishEconomy;

/**
 * The REST API on the JDK HttpServer: /api/v1/status, /api/v1/currencies and /api/v1/players/{uuid}/balance[/...],
 * behind "Authorization: Bearer <rest-api.token>". Answers {"success":true,"data":...} or {"success":false,"error":"..."}.
 */
public class EconomyApiServer {

    /**
     * Used when rest-api.port is absent from the config.
     */
    private static final int DEFAULT_PORT = 8765;
    /**
     * At most four requests are handled at once; further requests queue in the fixed pool.
     */
    private static final int WORKER_THREADS = 4;
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final RelishEconomy plugin;
    /**
     * Null before start, after HttpServer.create fails, and after stop.
     */
    private HttpServer server;
    private ExecutorService executor;

    public EconomyApiServer(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /** Binds rest-api.port and registers the handlers; a failure is logged, not thrown. */
    public void start() {
        int port = plugin.getConfig().getInt("rest-api.port", DEFAULT_PORT);
        try {
            // The socket address with only a port binds every local interface, and a backlog of 0
            // lets the system choose its default queue length.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            ApiContext ctx = new ApiContext(plugin);
            server.createContext("/api/v1/status", new StatusHandler(ctx));
            server.createContext("/api/v1/currencies", new CurrenciesHandler(ctx));
            // The trailing slash makes this a prefix context, so /api/v1/players/{uuid}/balance
            // and its sub-paths all reach this handler, which parses the rest of the path.
            server.createContext("/api/v1/players/", new PlayerBalanceHandler(ctx));
            // Handlers block on account futures: never the server thread, never a single dispatcher
            executor = Executors.newFixedThreadPool(WORKER_THREADS);
            server.setExecutor(executor);
            server.start();
            plugin.getLogger().info("REST API listening on port " + port);
        } catch (IOException | IllegalArgumentException e) {
            plugin.getLogger().severe("Failed to start REST API on port " + port + ": " + e.getMessage());
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 does not wait for exchanges in progress; shutdownNow then interrupts
            // the worker threads.
            server.stop(0);
            server = null;
            plugin.debug("REST API stopped");
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────

    /**
     * Checks the bearer token. Returns true when the request was refused (a 401 has been sent).
     * With no token configured every request is refused.
     */
    public static boolean rejectUnauthorized(HttpExchange exchange, ApiContext ctx) {
        String expected = ctx.token();
        if (expected == null || expected.isBlank()) {
            unauthorized(exchange, "API token not configured");
            return true;
        }

        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "Bearer ";
        // The scheme is matched without regard to case, so "bearer abc" is accepted as well as
        // "Bearer abc".
        if (header == null || !header.regionMatches(true, 0, prefix, 0, prefix.length())) {
            unauthorized(exchange, "Missing bearer token");
            return true;
        }

        // Both sides are trimmed, so surrounding spaces in the header or in the config do not
        // matter. MessageDigest.isEqual returns false for arrays of different lengths and
        // otherwise checks every byte, whichever byte differs first.
        byte[] given = header.substring(prefix.length()).trim().getBytes(StandardCharsets.UTF_8);
        byte[] wanted = expected.trim().getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(given, wanted)) {
            unauthorized(exchange, "Invalid token");
            return true;
        }
        return false;
    }

    private static void unauthorized(HttpExchange exchange, String message) {
        // A 401 carries WWW-Authenticate to name the expected scheme.
        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        error(exchange, 401, message);
    }

    // ── Responses ─────────────────────────────────────────────────────────

    public static void ok(HttpExchange exchange, String jsonData) {
        // jsonData is inserted as-is, so it must already be valid JSON, for example the output of
        // jsonString or jsonNumber.
        send(exchange, 200, "{\"success\":true,\"data\":" + jsonData + "}");
    }

    public static void error(HttpExchange exchange, int status, String message) {
        send(exchange, status, "{\"success\":false,\"error\":" + jsonString(message) + "}");
    }

    /**
     * The byte length is known before the headers go out, so the response has a fixed
     * Content-Length. The finally block closes the exchange even after an IOException, which means
     * each request must get exactly one ok or error call.
     */
    private static void send(HttpExchange exchange, int status, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // Client went away or a response was already sent; nothing more to do
        } finally {
            exchange.close();
        }
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        // Reads the whole request body into memory and decodes it as UTF-8.
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ── JSON ──────────────────────────────────────────────────────────────

    public static String jsonString(String value) {
        // A null Java string becomes the bare JSON literal null, without quotes.
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /** A JSON number; NaN and infinities (not valid JSON) become null. */
    public static String jsonNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "null";
        }
        // BigDecimal.valueOf goes through Double.toString, and stripping zeros with a plain-string
        // result avoids both trailing zeros and exponents. For example, 12.50 gives "12.5", 100.0
        // gives "100" and 1e-7 gives "0.0000001".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String jsonBool(boolean value) {
        return value ? "true" : "false";
    }
}
