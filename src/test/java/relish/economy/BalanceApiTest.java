package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import relish.economy.event.TransactionEvent;
import relish.economy.manager.AccountManager;

/** The balance API other plug-ins call: AccountManager, TransactionEvent, TransactionLogger, the health check. */
class BalanceApiTest extends PluginTestBase {

    private final List<String> events = new ArrayList<>();

    private void listen() {
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(TransactionEvent event) {
                events.add(event.getType() + " " + event.getCurrency() + " " + event.getAmount() + " "
                        + event.getOldBalance() + "->" + event.getNewBalance());
            }
        }, plugin);
    }

    @Test
    void balanceChangesFireTransactionEventsAndTheLoggerWritesFileAndTable() throws Exception {
        start();
        listen();
        run("join Alice");
        UUID alice = player("Alice").getUniqueId();
        UUID offline = UUID.randomUUID();
        AccountManager accounts = plugin.getAccountManager();

        accounts.setBalance(alice, "dollars", 200);
        accounts.addBalance(alice, "dollars", 50);
        accounts.subtractBalance(alice, "gems", 4);
        assertEquals(5.0, accounts.setBalanceOffline(offline, "gems", 5).join());
        assertEquals(130.0, accounts.addBalanceOffline(offline, "dollars", 30).join());
        assertEquals(110.0, accounts.subtractBalanceOffline(offline, "dollars", 20).join());
        server.settle();
        assertEquals(250.0, balance("Alice", "dollars"));
        assertEquals(6.0, balance("Alice", "gems"));
        assertEquals(Set.of("SET dollars 100.0 100.0->200.0", "ADD dollars 50.0 200.0->250.0",
                "SUBTRACT gems -4.0 10.0->6.0", "SET gems -5.0 10.0->5.0", "ADD dollars 30.0 100.0->130.0",
                "SUBTRACT dollars -20.0 130.0->110.0"), Set.copyOf(events));
        assertEquals(6, events.size());

        plugin.getTransactionLogger().logEcoGive(alice, alice, "dollars", 50);
        server.settle();
        String log = Files.readString(dataFile("logs/transactions_" + LocalDate.now() + ".log").toPath());
        assertTrue(log.contains("ECO_GIVE | Executor: " + alice + " | Target: " + alice
                + " | Currency: dollars | Amount: 50.00 | Old: 200.00 | New: 250.00"), log);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("data.db").getAbsolutePath());
             Statement statement = db.createStatement();
             ResultSet row = statement.executeQuery("SELECT uuid, currency, amount, old_balance, new_balance, "
                     + "transaction_type FROM transactions")) {
            assertTrue(row.next());
            assertEquals(List.of(alice.toString(), "dollars", "50.0", "200.0", "250.0", "ECO_GIVE"), List.of(
                    row.getString(1), row.getString(2), String.valueOf(row.getDouble(3)),
                    String.valueOf(row.getDouble(4)), String.valueOf(row.getDouble(5)), row.getString(6)));
            assertFalse(row.next());
        }
    }

    @Test
    void amountsFollowCurrencyPrecisionAndTheMaximumBalance() throws Exception {
        editFile("config.yml", config -> config.set("max-balance", 1000.0));
        start();
        listen();
        run("join Alice");
        UUID alice = player("Alice").getUniqueId();
        AccountManager accounts = plugin.getAccountManager();

        accounts.addBalance(alice, "GEMS", 2.9);
        assertEquals(12.0, balance("Alice", "gems"));
        accounts.setBalance(alice, "dollars", 5000);
        assertEquals(1000.0, balance("Alice", "dollars"));
        accounts.setBalance(alice, "dollars", 990.25);
        accounts.addBalance(alice, "dollars", 20);
        assertEquals(1000.0, balance("Alice", "dollars"));
        accounts.subtractBalance(alice, "gems", 50);
        assertEquals(0.0, balance("Alice", "gems"));
        assertEquals(0.0, accounts.setBalanceOffline(alice, "dollars", -3).join());

        // The limit lowered below balances already held: they are brought down to it, not to zero
        run("join Bob");
        UUID bob = player("Bob").getUniqueId();
        editFile("config.yml", config -> config.set("max-balance", 5000.0));
        run("/re reload");
        accounts.setBalance(alice, "dollars", 3000);
        accounts.setBalance(bob, "dollars", 3000);
        editFile("config.yml", config -> config.set("max-balance", 1000.0));
        run("/re reload");
        accounts.addBalance(alice, "dollars", 10);
        accounts.subtractBalance(bob, "dollars", 10);
        assertEquals(1000.0, balance("Alice", "dollars"));
        assertEquals(990.0, balance("Bob", "dollars"));

        events.clear();
        accounts.addBalance(alice, "dollars", -5);
        accounts.subtractBalance(alice, "gems", Double.NaN);
        assertEquals(List.of(), events);
    }

    @Test
    void theHealthCheckFollowsTheDatabaseOnItsTimer() {
        start();
        assertTrue(plugin.getDbHealthCheck().isHealthy());
        plugin.getDatabase().disconnect();
        server.advance(5 * 1200);
        assertFalse(plugin.getDbHealthCheck().isHealthy());
        plugin.getDatabase().connect();
        server.advance(1200);
        assertTrue(plugin.getDbHealthCheck().isHealthy());
    }
}
