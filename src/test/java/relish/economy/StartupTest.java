/*
 * Tests plug-in startup and account persistence against the files in the data folder and the
 * SQLite file data.db. Each test begins with start() from PluginTestBase and drives players with
 * run() command lines such as "join Alice". It checks results in three places: the plugin's
 * managers, YAML files read back from disk, and rows read straight from the balances table over
 * JDBC. To make the plugin's reads and writes fail, the sqlite helper renames the balances table
 * behind its back. The test then renames the table back before checking that no balance was reset
 * or lost.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartupTest extends PluginTestBase {

    /**
     * Lists the names of entries in the folder given by dataFile("") whose name contains
     * "-backup-", which these tests count as backups. File.list gives null when the folder can't
     * be listed, and that case becomes an empty list.
     */
    private List<String> backups() {
        String[] names = dataFile("").list((dir, name) -> name.contains("-backup-"));
        return names == null ? List.of() : Arrays.asList(names);
    }

    @Test
    void startsOnAnEmptyFolderAndASecondStartFindsNothingToRepair() {
        start();
        for (String name : List.of("config.yml", "shop.yml", "prices.yml", "gui.yml", "lang/en.yml", "data.db")) {
            assertTrue(dataFile(name).isFile(), name);
        }
        assertNotNull(plugin.getCurrencyManager().getCurrency("dollars"));
        assertNotNull(plugin.getCurrencyManager().getCurrency("gems"));

        restart();
        // A second start over the files the first start wrote must find no actionable issues; the
        // issue list is the failure message.
        assertEquals(0, plugin.getConfigHandler().getActionableIssueCount(), plugin.getConfigHandler().getIssues().toString());
        assertEquals(List.of(), backups());
    }

    @Test
    void anInvalidValueAndAMissingKeyAreBackedUpAndRepaired() throws Exception {
        // The config is edited before start() so that startup meets a negative max-balance and a
        // missing baltop-cache-duration, and must both fix a value and add a key.
        editFile("config.yml", config -> {
            config.set("max-balance", -5);
            config.set("baltop-cache-duration", null);
        });
        start();

        YamlConfiguration repaired = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertTrue(repaired.getDouble("max-balance") > 0);
        assertTrue(repaired.isSet("baltop-cache-duration"));
        // At least one backup must still hold -5, which shows the file was copied before it was
        // repaired.
        assertTrue(backups().stream().anyMatch(backup ->
                YamlConfiguration.loadConfiguration(dataFile(backup)).getDouble("max-balance") == -5.0), backups().toString());
    }

    @Test
    void accountsAreCreatedWithStartingBalancesSavedOnQuitAndFoundAgain() throws Exception {
        start();
        run("join Alice", "join Bob");
        assertEquals(100.0, balance("Alice", "dollars"));
        assertEquals(10.0, balance("Bob", "gems"));
        plugin.getAccountManager().addBalance(player("Alice").getUniqueId(), "dollars", 25);
        java.util.UUID alice = player("Alice").getUniqueId();
        // Saved at once; the next change within 30 s waits, and a reload keeps it
        plugin.getAccountManager().addBalance(alice, "dollars", 5);
        plugin.getAccountManager().reloadAccounts();
        server.settle();
        // The expected 130 is 100 starting dollars plus 25 plus 5.
        assertEquals(130.0, balance("Alice", "dollars"));

        run("quit Alice", "quit Bob");
        // Quitting unloads the account, and the row read straight from disk already holds 130, so
        // the quit saved it.
        assertTrue(!plugin.getAccountManager().isAccountLoaded(alice));
        assertEquals(130.0, storedBalance(alice, "dollars"));

        restart();
        run("join Alice", "join Bob");
        assertEquals(130.0, balance("Alice", "dollars"));
        // Bob's balance was never changed, so after the restart he still has the 100 starting
        // dollars.
        assertEquals(100.0, balance("Bob", "dollars"));
    }

    @Test
    void aDatabaseErrorNeitherResetsNorDropsABalance() throws Exception {
        start();
        run("join Alice");
        java.util.UUID alice = player("Alice").getUniqueId();
        // The 100 starting dollars plus 400 give 500, which the quit on the next line stores.
        plugin.getAccountManager().addBalance(alice, "dollars", 400);
        run("quit Alice");

        // Unreadable at join: no account with the starting balance is made and saved over the stored one
        sqlite("ALTER TABLE balances RENAME TO balances_away");
        run("join Alice");
        sqlite("ALTER TABLE balances_away RENAME TO balances");
        run("quit Alice");
        // 500 means the failed join saved no fresh starting balance over the stored row.
        assertEquals(500.0, storedBalance(alice, "dollars"));

        // Unwritable at quit: the change stays in memory until it can be saved
        run("join Alice");
        sqlite("ALTER TABLE balances RENAME TO balances_away");
        plugin.getAccountManager().addBalance(alice, "dollars", 25);
        run("quit Alice");
        sqlite("ALTER TABLE balances_away RENAME TO balances");
        run("join Alice");
        // 525 is 500 plus 25; the rejoin still sees the change that the quit could not write.
        assertEquals(525.0, balance("Alice", "dollars"));
        run("quit Alice");
        // The next quit, with the table back, finally writes the 525.
        assertEquals(525.0, storedBalance(alice, "dollars"));
    }

    /**
     * Runs one statement on its own connection to data.db, outside the plugin, and closes the
     * connection afterwards.
     */
    private void sqlite(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("data.db").getAbsolutePath())) {
            connection.createStatement().execute(sql);
        }
    }

    /**
     * Reads the saved balance straight from the balances row for the UUID string and currency
     * name, bypassing the plugin's in-memory accounts. It fails the test when no such row exists,
     * and only the first row is read.
     */
    private double storedBalance(java.util.UUID player, String currency) throws Exception {
        File db = dataFile("data.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT balance FROM balances WHERE uuid = ? AND currency = ?")) {
            statement.setString(1, player.toString());
            statement.setString(2, currency);
            try (ResultSet result = statement.executeQuery()) {
                assertTrue(result.next());
                return result.getDouble(1);
            }
        }
    }
}
