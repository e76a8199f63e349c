package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ExchangeMigrateReloadTest extends PluginTestBase {

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes plugins/Essentials/userdata/UUID.yml as EssentialsX keeps it. */
    private void essentialsUser(String name, double money) throws Exception {
        File file = new File(folder.toFile(), "plugins/Essentials/userdata/" + offlineId(name) + ".yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "money: " + money + "\nlast-account-name: " + name + "\n");
    }

    private static void assertPrinted(List<String> output, String text) {
        assertTrue(output.stream().anyMatch(line -> line.contains(text)), text + " not in " + output);
    }

    @Test
    void exchangeConvertsAtTheRateLessTheFee() {
        start();
        run("join Alice");
        // gems -> dollars: 3 x 100 less 2.5% = 292.50
        assertPrinted(run("Alice /re exchange gems dollars 3"), "Exchanged G3 for $292.50");
        assertEquals(7.0, balance("Alice", "gems"));
        assertEquals(392.5, balance("Alice", "dollars"));
        // dollars -> gems: 300 x 0.01 less 2.5% = 2.925, gems are whole
        assertPrinted(run("Alice /re exchange dollars gems 300"), "Exchanged $300 for G2");
        assertEquals(9.0, balance("Alice", "gems"));
        assertEquals(92.5, balance("Alice", "dollars"));
    }

    @Test
    void refusedExchangesLeaveBalancesAlone() throws Exception {
        start();
        run("join Alice");
        assertPrinted(run("Alice /re exchange dollars gems 500"), "You need $500 but have $100");
        assertPrinted(run("Alice /re exchange dollars gems abc"), "Invalid amount abc");
        assertPrinted(run("Alice /re exchange dollars gems -5"), "Invalid amount -5");
        assertPrinted(run("Alice /re exchange dollars rubies 5"), "Unknown currency rubies");
        assertPrinted(run("Alice /re exchange dollars Dollars 1"), "Dollars cannot be exchanged to Dollars");
        // 50 x 0.01 less the fee is under one whole gem: refused instead of taking the dollars for nothing
        assertPrinted(run("Alice /re exchange dollars gems 50"), "The exchange failed");
        assertEquals(100.0, balance("Alice", "dollars"));
        assertEquals(10.0, balance("Alice", "gems"));
    }

    @Test
    void migrateReadsEssentialsUserdataIntoTheDatabase() throws Exception {
        essentialsUser("Alice", 1234.5);
        essentialsUser("Bob", 77);
        start();
        assertPrinted(run("/re migrate essentials dollars"), "Migrated 2 accounts, 0 failed");

        restart();
        run("join Alice", "join Bob");
        assertEquals(1234.5, balance("Alice", "dollars"));
        assertEquals(77.0, balance("Bob", "dollars"));
    }

    @Test
    void migrateStoresUnderTheCanonicalCurrencyAndRefusesWhatItCannotDo() throws Exception {
        essentialsUser("Alice", 40);
        editFile("config.yml", config -> config.set("currencies.gems.aliases", List.of("gem")));
        start();
        run("join Alice op", "join Bob");

        assertPrinted(run("/re migrate essentials GEM"), "Migrated 1 accounts");
        assertEquals(40.0, balance("Alice", "gems"));
        essentialsUser("Alice", 55);
        assertPrinted(run("Alice /re migrate essentials Gems"), "Migrated 1 accounts");
        assertEquals(55.0, balance("Alice", "gems"));

        assertPrinted(run("/re migrate iconomy dollars"), "Unsupported plugin: iconomy");
        assertPrinted(run("/re migrate essentials rubies"), "Currency not found: rubies");
        assertPrinted(run("Bob /re migrate essentials dollars"), "You do not have permission");
        assertEquals(100.0, balance("Alice", "dollars"));
    }

    @Test
    void reloadPicksUpAnEditedPriceForAdminsOnly() throws Exception {
        start();
        editFile("prices.yml", prices -> prices.set("prices.diamond", 80.0));
        run("join Alice op", "join Bob");

        assertPrinted(run("Bob /re reload"), "You do not have permission");
        assertEquals(50.0, plugin.getPriceManager().getPrice(Material.DIAMOND));

        assertPrinted(run("Alice /re reload"), "RelishEconomy reloaded");
        assertEquals(80.0, plugin.getPriceManager().getPrice(Material.DIAMOND));
        run("Alice /re shop search diamond");
        assertPrinted(run("Alice view"), "DIAMOND x1 \"Diamond\" | Buy: $160 | Sell: $80");
    }

    private HttpServer versionServer(String version) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/version.txt", exchange -> {
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        editFile("config.yml", config -> config.set("update-checker.url",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/version.txt"));
        return http;
    }

    @Test
    void anOpIsToldOfANewerVersion60TicksAfterJoining() throws Exception {
        HttpServer http = versionServer("9.1.0");
        try {
            start();
            run("join Alice op", "join Bob");
            assertTrue(player("Alice").messages().isEmpty());
            run("tick 60");
            assertEquals(List.of("RelishEconomy update available: 1.0.0 -> 9.1.0"), player("Alice").messages());
            assertTrue(player("Bob").messages().isEmpty());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void noNoticeWhenTheServedVersionIsTheRunningOne() throws Exception {
        HttpServer http = versionServer("1.0.0");
        try {
            start();
            run("join Alice op", "tick 60");
            assertTrue(player("Alice").messages().isEmpty());
        } finally {
            http.stop(0);
        }
    }
}
