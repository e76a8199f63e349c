// Stand-in server: the org.bukkit.Server the plug-in runs on. start() reads plugin.yml from the class path, creates
// the plug-in and enables it; one main thread (the one that started the server); ticks that move only when
// settle/advance move them; players that join and quit; the command map; recipes; one world named "world".
// Everything it prints goes to System.out and is kept for tests (output()).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import net.kyori.adventure.text.Component;

public final class StandInServer implements Server {
    /** The stand-in plug-ins that --with can install. */
    public static final List<String> STAND_IN_PLUGINS = List.of("PlaceholderAPI", "SmartSpawner", "RelishConnections");

    /** Ticks settle() looks ahead for tasks that run once. */
    private static final long SETTLE_WINDOW = 20;

    private static volatile StandInServer current;

    private final File folder;
    private final Thread mainThread = Thread.currentThread();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = new StandInLogger(this, "Server");
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> grantedByDefault = new HashSet<>();
    private final Map<UUID, StandInPlayer> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    private StandInWorld world;
    private boolean stopped;

    private StandInServer(File folder) {
        this.folder = folder;
    }

    /** The running server (the last one started). */
    public static StandInServer get() {
        return current;
    }

    /**
     * Starts a server in serverFolder on the calling thread (which becomes the main thread): installs the named
     * stand-in plug-ins, loads and enables the plug-in named by plugin.yml, then settles.
     */
    public static StandInServer start(File serverFolder, Set<String> withPlugins) {
        for (String name : withPlugins) {
            if (!STAND_IN_PLUGINS.contains(name)) {
                throw new IllegalArgumentException("Unknown stand-in plug-in " + name + " (known: "
                        + String.join(", ", STAND_IN_PLUGINS) + ")");
            }
        }
        HandlerList.unregisterAll();
        StandInServer server = new StandInServer(serverFolder);
        current = server;
        Bukkit.setServer(server);
        server.world = new StandInWorld("world");
        for (String name : STAND_IN_PLUGINS) {
            if (withPlugins.contains(name)) {
                server.pluginManager.add(new StandInPlugin(name));
            }
        }
        server.loadPlugin();
        server.settle();
        return server;
    }

    @SuppressWarnings("unchecked")
    private void loadPlugin() {
        URL url = StandInServer.class.getClassLoader().getResource("plugin.yml");
        if (url == null) {
            throw new IllegalStateException("plugin.yml is not on the class path");
        }
        Map<String, Object> yaml;
        try (InputStream in = url.openStream()) {
            yaml = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, properties) -> {
                Object given = properties instanceof Map<?, ?> map ? map.get("default") : null;
                String normalised = String.valueOf(given).toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
                if (normalised.equals("true") || normalised.equals("notop") || normalised.equals("!op")) {
                    grantedByDefault.add(String.valueOf(permission));
                }
            });
        }
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, StandInServer.class.getClassLoader());
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the main class " + description.getMain(), e);
        }
        File dataFolder = new File(new File(folder, "plugins"), description.getName());
        plugin.init(this, description, dataFolder, new StandInLogger(this, description.getName()));
        description.getCommands().forEach((name, properties) -> {
            Object usage = properties.get("usage");
            PluginCommand command = new PluginCommand(plugin, usage == null ? "/<command>" : usage.toString());
            commands.put(name.toLowerCase(Locale.ROOT), command);
            Object aliases = properties.get("aliases");
            List<?> aliasList = aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command));
        });
        pluginManager.add(plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            printError("Error occurred while enabling " + description.getName() + " (Is it up to date?)", t);
            pluginManager.disablePlugin(plugin);
        }
    }

    /** Disables the plug-ins (onDisable), cancels every task, waits for async work, and stops the pool. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (Plugin plugin : pluginManager.plugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.cancelAll();
        scheduler.awaitAsync();
        scheduler.shutdown();
        HandlerList.unregisterAll();
        if (current == this) {
            current = null;
            Bukkit.setServer(null);
        }
    }

    /**
     * Waits for async work and runs the tasks due now, then advances tick by tick while a one-off task falls due
     * within the next 20 ticks (repeating tasks run as ticks pass but do not keep it going).
     */
    public void settle() {
        requireMainThread("settle");
        drain();
        while (scheduler.onceDueWithin(SETTLE_WINDOW)) {
            scheduler.nextTick();
            drain();
        }
    }

    /** Moves time on by ticks, running tasks as their ticks come and settling async work between ticks. */
    public void advance(long ticks) {
        requireMainThread("advance");
        drain();
        for (long i = 0; i < ticks; i++) {
            scheduler.nextTick();
            drain();
        }
    }

    private void drain() {
        do {
            scheduler.awaitAsync();
        } while (scheduler.runDue());
    }

    private void requireMainThread(String what) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException(what + " must be called on the server's main thread");
        }
    }

    /** Prints one console line and keeps it for output(). */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    void printError(String what, Throwable t) {
        print("ERROR [Server] " + what + ": " + describe(t));
    }

    /** The throwable and the first place outside the JDK it came from. */
    static String describe(Throwable t) {
        StackTraceElement where = Arrays.stream(t.getStackTrace())
                .filter(frame -> !frame.getClassName().matches("(java|javax|jdk|sun|com\\.sun)\\..*"))
                .findFirst()
                .orElse(t.getStackTrace().length > 0 ? t.getStackTrace()[0] : null);
        return t + (where == null ? "" : " at " + where);
    }

    public StandInWorld world() {
        return world;
    }

    /** Whether a stand-in plug-in was installed at start (--with). */
    public boolean isInstalled(String pluginName) {
        return pluginManager.getPlugin(pluginName) instanceof StandInPlugin;
    }

    boolean grantedByDefault(String permission) {
        return grantedByDefault.contains(permission);
    }

    // Players

    /** A player joins (op: has every permission): PlayerJoinEvent, then the join message. */
    public StandInPlayer join(String name, boolean op) {
        if (player(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        StandInPlayer player = known.computeIfAbsent(StandInPlayer.offlineId(name),
                id -> new StandInPlayer(this, name, op));
        player.joined(op);
        online.put(player.getUniqueId(), player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            print("[Server] " + event.getJoinMessage());
        }
        return player;
    }

    /** A player quits: its open inventory closes, PlayerQuitEvent, then it goes offline. */
    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            throw new IllegalStateException(name + " is not online");
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, name + " left the game");
        pluginManager.callEvent(event);
        online.remove(player.getUniqueId());
        player.left();
        if (event.getQuitMessage() != null) {
            print("[Server] " + event.getQuitMessage());
        }
    }

    /** The online player with this name (ignoring case), or null. */
    public StandInPlayer player(String name) {
        synchronized (online) {
            return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    /** The player chats: AsyncPlayerChatEvent off the main thread; unless cancelled, "<NAME> TEXT" prints. */
    public void chat(StandInPlayer player, String message) throws InterruptedException {
        Set<Player> recipients = new HashSet<>(getOnlinePlayers());
        try {
            scheduler.runAsync(() -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    print("<" + player.getName() + "> " + event.getMessage());
                }
            }).get();
        } catch (ExecutionException e) {
            printError("Chat from " + player.getName() + " failed", e.getCause());
        }
    }

    /**
     * Runs a command line (without the slash) as sender. An unknown command tells the sender so; a command that
     * throws prints one line and tells the sender an internal error occurred.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            printError("Unhandled exception executing command '" + commandLine.trim() + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = known.get(id);
        return player != null ? player : new StandInOfflinePlayer(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        synchronized (known) {
            for (StandInPlayer player : known.values()) {
                if (player.getName().equalsIgnoreCase(name)) {
                    return player;
                }
            }
        }
        return new StandInOfflinePlayer(StandInPlayer.offlineId(name), name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.values().toArray(new OfflinePlayer[0]);
        }
    }

    // Server

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        checkChestSize(size);
        return new StandInInventory(size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        checkChestSize(size);
        return new StandInInventory(size);
    }

    private static void checkChestSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots"
                    + " (got " + size + ")");
        }
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either the unique id or the name must not be empty");
        }
        return new StandInProfile(uniqueId, name);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    /** The stand-in server has no loot tables (a real one has minecraft:empty and the game's tables). */
    @Override
    public LootTable getLootTable(NamespacedKey key) {
        return null;
    }

    // Recipes: only those plug-ins add (there are no vanilla recipes).

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            return false;
        }
        return recipes.putIfAbsent(keyed.getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override
    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        synchronized (recipes) {
            return new ArrayList<>(recipes.values()).iterator();
        }
    }
}
