/*
 * Drives the REST API over real HTTP on the loopback address. Each test picks a free port, writes
 * it and a token into config.yml, starts the server, then sends requests through one shared
 * HttpClient and compares the status code and JSON body. Balance changes are checked both in the
 * replies and through the account manager or the SQLite file. Stopping the server must close the
 * listener, and an empty configured token must refuse every request.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The REST API on loopback: GET status, currencies and balances; POST balance changes; authorisation. */
class RestApiTest extends PluginTestBase {

    private final HttpClient http = HttpClient.newHttpClient();
    private int port;

    /**
     * Binding port 0 lets the system pick a free loopback port, and the socket is closed again
     * before start so the API can bind that port. The settings are written before start so they
     * are already in place when the plugin comes up.
     */
    private void startWithToken(String token) throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        editFile("config.yml", config -> {
            config.set("rest-api.enabled", true);
            config.set("rest-api.port", port);
            config.set("rest-api.token", token);
        });
        start();
    }

    /** Sends GET (body null) or POST with the token given ("" sends no header); returns "STATUS BODY". */
    private String call(String token, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/" + path));
        if (!token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        request.method(body == null ? "GET" : "POST",
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Settles the server after every reply, before the caller goes on to inspect balances or
        // the database.
        server.settle();
        return response.statusCode() + " " + response.body();
    }

    @Test
    void statusCurrenciesBalancesAndChangesAnswerWithTheToken() throws Exception {
        startWithToken("s3cret");
        run("join Alice");
        UUID alice = player("Alice").getUniqueId();
        // This id never joined, so the API reports the id itself as the player name, online as
        // false, and the default 10 gems.
        UUID bob = UUID.randomUUID();
        String bobPath = "players/" + bob + "/balance/";

        assertTrue(call("s3cret", "status", null).startsWith("200 {\"success\":true,\"data\":{\"plugin\":\"RelishEconomy\""));
        String currencies = call("s3cret", "currencies", null);
        assertTrue(currencies.contains("\"name\":\"dollars\",\"symbol\":\"$\"") && currencies.contains("\"name\":\"gems\""), currencies);
        assertTrue(call("s3cret", "players/" + alice + "/balance", null)
                .contains("\"player_name\":\"Alice\",\"online\":true,\"balances\":{"));
        assertEquals("200 {\"success\":true,\"data\":{\"uuid\":\"" + bob + "\",\"player_name\":\"" + bob
                + "\",\"online\":false,\"currency\":\"gems\",\"balance\":10}}", call("s3cret", bobPath + "gems", null));

        // Worked chain on the unjoined account: setting dollars to 250, then adding 12.5, gives
        // 262.5, and taking 3 of the 10 gems leaves 7. Clearing the joined player reports both
        // currencies cleared and leaves 0 dollars.
        assertTrue(call("s3cret", bobPath + "set", "{\"currency\":\"dollars\",\"amount\":250}").contains("\"new_balance\":250"));
        assertTrue(call("s3cret", bobPath + "add", "{\"currency\": \"dollars\", \"amount\": 12.5}").contains("\"new_balance\":262.5"));
        assertTrue(call("s3cret", bobPath + "subtract", "{\"currency\":\"gems\",\"amount\":3}").contains("\"new_balance\":7"));
        assertTrue(call("s3cret", "players/" + alice + "/balance/clear", "{}").contains("\"currencies_cleared\":2"));
        assertEquals(0.0, balance("Alice", "dollars"));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("data.db").getAbsolutePath());
             Statement statement = db.createStatement()) {
            // Exactly one updated row shows that the unjoined account's gems were already saved to
            // data.db. Writing 99 there directly lets refresh prove it reloads from the database,
            // while dollars stay at 262.5.
            assertEquals(1, statement.executeUpdate("UPDATE balances SET balance = 99 WHERE currency = 'gems' AND uuid = '" + bob + "'"));
        }
        String refreshed = call("s3cret", bobPath + "refresh", "");
        assertTrue(refreshed.contains("\"gems\":99") && refreshed.contains("\"dollars\":262.5"), refreshed);

        server.stop();
        // After stop nothing listens on the port, so the connection fails with an IOException.
        assertThrows(IOException.class, () -> http.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/api/v1/status")).build(), HttpResponse.BodyHandlers.ofString()));
    }

    @Test
    void requestsWithoutTheRightTokenOrWithABadBodyAreRefused() throws Exception {
        startWithToken("s3cret");
        String bob = "players/" + UUID.randomUUID() + "/balance/";
        assertEquals("401 {\"success\":false,\"error\":\"Invalid token\"}", call("wrong", "status", null));
        assertEquals("401 {\"success\":false,\"error\":\"Missing bearer token\"}", call("", bob + "add", "{\"currency\":\"dollars\",\"amount\":5}"));
        assertEquals("400 {\"success\":false,\"error\":\"Missing field: amount\"}", call("s3cret", bob + "add", "{\"currency\":\"dollars\"}"));
        // A non-numeric amount is reported the same way as an absent one.
        assertEquals("400 {\"success\":false,\"error\":\"Missing field: amount\"}", call("s3cret", bob + "set", "{\"currency\":\"dollars\",\"amount\":\"x\"}"));
        assertEquals("400 {\"success\":false,\"error\":\"Amount must be a non-negative finite number\"}",
                call("s3cret", bob + "subtract", "{\"currency\":\"dollars\",\"amount\":-5}"));
        assertEquals("400 {\"success\":false,\"error\":\"Missing field: currency\"}", call("s3cret", bob + "add", "{\"amount\":5}"));
        assertEquals("400 {\"success\":false,\"error\":\"Invalid UUID: bob\"}", call("s3cret", "players/bob/balance", null));
        assertEquals("405 {\"success\":false,\"error\":\"Method not allowed\"}", call("s3cret", "currencies", "{}"));
        // None of the refused requests above loaded an account.
        assertEquals(0, plugin.getAccountManager().getLoadedAccountCount());
        assertEquals("404 {\"success\":false,\"error\":\"Currency not found: pesos\"}", call("s3cret", bob + "pesos", null));

        server.stop();
        // With an empty token in config, every request is refused as not configured, with or
        // without an Authorization header.
        editFile("config.yml", config -> config.set("rest-api.token", ""));
        start();
        assertEquals("401 {\"success\":false,\"error\":\"API token not configured\"}", call("", "status", null));
        assertEquals("401 {\"success\":false,\"error\":\"API token not configured\"}", call("anything", "currencies", null));
    }
}
