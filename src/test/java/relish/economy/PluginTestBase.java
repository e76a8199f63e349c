package relish.economy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInPlayer;
import standin.StandInServer;

/** Starts RelishEconomy in the stand-in server on a fresh folder and drives it with console lines. */
public abstract class PluginTestBase {

    /**
     * JUnit gives each test a new directory, so every test starts on an empty server folder.
     * restart reuses the same folder within one test.
     */
    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected Console console;
    protected RelishEconomy plugin;

    /**
     * Only the optional plugins named here are loaded. Any plugin not named behaves as not
     * installed.
     */
    protected void start(String... withPlugins) {
        server = StandInServer.start(folder.toFile(), new HashSet<>(Arrays.asList(withPlugins)));
        console = new Console(server);
        plugin = (RelishEconomy) server.getPluginManager().getPlugin("RelishEconomy");
    }

    /**
     * Stops and starts on the same folder, so data files and config edits survive. The plugin
     * field then refers to the new instance, so state such as the licence must be set again.
     */
    protected void restart(String... withPlugins) {
        server.stop();
        start(withPlugins);
    }

    @AfterEach
    void stopServer() {
        // A test may fail before start, which leaves server null.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines and returns what they printed. */
    protected List<String> run(String... lines) {
        // Output is marked before the lines run, so only what these lines printed is returned.
        int from = server.output().size();
        for (String line : lines) {
            console.line(line);
        }
        List<String> all = server.output();
        // subList is a view of the output list, so it is copied to stop later output from showing
        // up in the result.
        return new ArrayList<>(all.subList(from, all.size()));
    }

    protected File dataFile(String name) {
        return new File(folder.toFile(), "plugins/RelishEconomy/" + name);
    }

    /** Edits a data-folder file before start, starting from the bundled one when it does not exist yet. */
    protected void editFile(String name, Consumer<YamlConfiguration> edit) throws Exception {
        File file = dataFile(name);
        YamlConfiguration yaml = new YamlConfiguration();
        if (file.exists()) {
            yaml.load(file);
        } else {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
                yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        edit.accept(yaml);
        // Before the first start, the plugin's data folder does not exist yet.
        file.getParentFile().mkdirs();
        yaml.save(file);
    }

    /** Puts the licence manager into the state a valid answer from the licence server gives. */
    protected void license() {
        plugin.getLicenseManager().applyResponse(200, "{\"valid\":true}");
    }

    protected StandInPlayer player(String name) {
        return server.player(name);
    }

    protected double balance(String name, String currency) {
        return plugin.getAccountManager().getBalance(player(name).getUniqueId(), currency);
    }
}
