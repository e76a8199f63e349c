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
        assertEquals(0, plugin.getConfigHandler().getActionableIssueCount(), plugin.getConfigHandler().getIssues().toString());
        assertEquals(List.of(), backups());
    }

    @Test
    void anInvalidValueAndAMissingKeyAreBackedUpAndRepaired() throws Exception {
        editFile("config.yml", config -> {
            config.set("max-balance", -5);
            config.set("baltop-cache-duration", null);
        });
        start();

        YamlConfiguration repaired = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertTrue(repaired.getDouble("max-balance") > 0);
        assertTrue(repaired.isSet("baltop-cache-duration"));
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

        run("quit Alice", "quit Bob");
        assertTrue(!plugin.getAccountManager().isAccountLoaded(alice));
        assertEquals(125.0, storedBalance(alice, "dollars"));

        restart();
        run("join Alice", "join Bob");
        assertEquals(125.0, balance("Alice", "dollars"));
        assertEquals(100.0, balance("Bob", "dollars"));
    }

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
