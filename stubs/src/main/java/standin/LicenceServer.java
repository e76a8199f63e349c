// Stand-in licence server: a loopback HTTP server that refuses every licence key.
// Protocol: POST /validate with {"key":"...","product":"RelishEconomy"} -> 200 {"valid":false,"message":"Invalid licence key"};
// any other method -> 405.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LicenceServer {

    private static final byte[] REFUSAL = "{\"valid\":false,\"message\":\"Invalid licence key\"}"
            .getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port. */
    public static LicenceServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/validate", LicenceServer::validate);
        // Started from a daemon thread, so the server's own thread is a daemon and never keeps the JVM alive.
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Thread starter = new Thread(() -> {
            try {
                server.start();
            } catch (RuntimeException e) {
                failure.set(e);
            }
        }, "licence-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            server.stop(0);
            throw new IOException("Interrupted while starting the licence server", e);
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return new LicenceServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void validate(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            // The body is drained but never parsed, so an empty or malformed body still gets the
            // 200 refusal.
            body.readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        }
    }
}
