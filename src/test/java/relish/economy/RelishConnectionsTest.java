/*
 * Checks account loading when the connections plugin is present. By default a joined player's
 * account stays unloaded until the auth console verb supplies an id, and that id is then written
 * beside each balance and transaction row in the SQLite database. Turning off
 * database.integration.wait-for-auth loads the account at join instead.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** With RelishConnections installed, accounts load at its authentication and carry the Discord id. */
class RelishConnectionsTest extends PluginTestBase {

    /**
     * Reads the plugin's data.db directly over JDBC and turns each result row into "first second
     * third", reading the third column as a double. Queries passed here must therefore select
     * exactly three columns in that order.
     */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("data.db").getAbsolutePath());
             Statement statement = db.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getDouble(3));
            }
        }
        return rows;
    }

    @Test
    void theAccountLoadsAtAuthenticationAndKeepsTheDiscordIdWithBalancesAndTransactions() throws Exception {
        start("RelishConnections");
        run("join Carol");
        UUID carol = player("Carol").getUniqueId();
        assertFalse(plugin.getAccountManager().isAccountLoaded(carol));

        run("auth Carol 123456789012345678");
        assertEquals(100.0, balance("Carol", "dollars"));
        plugin.getAccountManager().addBalance(carol, "dollars", 20);
        plugin.getTransactionLogger().logTransaction(carol, "dollars", 20, "DEPOSIT", "Test deposit");
        // Quitting comes before the database is read. The expected rows show 100 + 20 = 120
        // dollars and the untouched default of 10 gems, both under the same id.
        run("quit Carol");

        assertEquals(List.of("123456789012345678 dollars 120.0", "123456789012345678 gems 10.0"),
                rows("SELECT discord_id, currency, balance FROM balances ORDER BY currency"));
        assertEquals(List.of("123456789012345678 DEPOSIT 20.0"),
                rows("SELECT discord_id, transaction_type, amount FROM transactions"));
    }

    @Test
    void withoutWaitForAuthTheAccountLoadsAtJoin() throws Exception {
        editFile("config.yml", config -> config.set("database.integration.wait-for-auth", false));
        start("RelishConnections");
        run("join Carol");
        assertTrue(plugin.getAccountManager().isAccountLoaded(player("Carol").getUniqueId()));
    }
}
