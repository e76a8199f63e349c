/*
 * Builds and owns every manager, GUI, integration and listener of the economy plugin, and hands
 * each one out through a getter, so the other classes reach shared state through the plugin
 * instance passed to their constructors. onEnable builds them in a fixed order. Configuration and
 * messages come first, then currencies, exchange and the baltop cache, then the database and its
 * repeating health check. Pricing, shops, GUIs, vaults and accounts follow, and last come the
 * optional PlaceholderAPI and REST integrations, the event listeners and the /re executor.
 * onDisable saves accounts and stops the other services before the database disconnects. reloadAll
 * pushes re-read configuration into the components that keep copies of it.
 */
package relish.economy;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import relish.economy.api.EconomyApiServer;
import relish.economy.cache.CacheManager;
import relish.economy.command.RelishCommand;
import relish.economy.database.Database;
import relish.economy.database.DatabaseHealthCheck;
import relish.economy.gui.AtmGUI;
import relish.economy.gui.SellBatchAddGUI;
import relish.economy.gui.SellGUI;
import relish.economy.gui.ShopBatchAddGUI;
import relish.economy.gui.ShopGUI;
import relish.economy.gui.ShopPurchaseGUI;
import relish.economy.gui.TransactionLogGUI;
import relish.economy.gui.VaultGUI;
import relish.economy.gui.VaultPasswordGUI;
import relish.economy.integration.PlaceholderAPIHook;
import relish.economy.integration.RelishConnectionsHook;
import relish.economy.integration.SmartSpawnerHook;
import relish.economy.listener.ItemPriceLoreListener;
import relish.economy.listener.PhysicalCurrencyListener;
import relish.economy.listener.PlayerListener;
import relish.economy.listener.SellBatchAddGUIListener;
import relish.economy.listener.SellGUIListener;
import relish.economy.listener.ShopBatchAddGUIListener;
import relish.economy.listener.ShopGUIListener;
import relish.economy.listener.ShopPurchaseGUIListener;
import relish.economy.listener.TransactionLogGUIListener;
import relish.economy.listener.VaultListener;
import relish.economy.manager.AccountManager;
import relish.economy.manager.CurrencyManager;
import relish.economy.manager.ExchangeManager;
import relish.economy.manager.GUIConfigManager;
import relish.economy.manager.ItemPriceLoreService;
import relish.economy.manager.LicenseManager;
import relish.economy.manager.PhysicalCurrencyManager;
import relish.economy.manager.PriceManager;
import relish.economy.manager.ShopFavoritesManager;
import relish.economy.manager.ShopManager;
import relish.economy.manager.VaultManager;
import relish.economy.util.ConfigHandler;
import relish.economy.util.ConfigValidate;
import relish.economy.util.MessageUtil;
import relish.economy.util.TransactionLogger;
import relish.economy.util.UpdateChecker;

public class RelishEconomy extends JavaPlugin {

    /**
     * One minute in server ticks: 20 ticks per second × 60 gives 1200 ticks between connection
     * validations.
     */
    private static final long HEALTH_CHECK_PERIOD_TICKS = 20L * 60;

    private ConfigHandler configHandler;
    private ConfigValidate safetyManager;
    private MessageUtil messageUtil;
    private CurrencyManager currencyManager;
    private ExchangeManager exchangeManager;
    private CacheManager cacheManager;
    private Database database;
    private DatabaseHealthCheck dbHealthCheck;
    private TransactionLogger transactionLogger;
    private RelishConnectionsHook relishConnectionsHook;
    private LicenseManager licenseManager;
    private GUIConfigManager guiConfigManager;
    private PriceManager priceManager;
    private ShopManager shopManager;
    private ShopFavoritesManager shopFavoritesManager;
    private SmartSpawnerHook smartSpawnerHook;
    private ShopGUI shopGUI;
    private ShopPurchaseGUI shopPurchaseGUI;
    private SellGUI sellGUI;
    private TransactionLogGUI transactionLogGUI;
    private ShopBatchAddGUI shopBatchAddGUI;
    private SellBatchAddGUI sellBatchAddGUI;
    private AtmGUI atmGUI;
    private PhysicalCurrencyManager physicalCurrencyManager;
    private VaultManager vaultManager;
    private VaultGUI vaultGUI;
    private VaultPasswordGUI vaultPasswordGUI;
    private ItemPriceLoreService itemPriceLoreService;
    private AccountManager accountManager;
    /**
     * Stays null unless PlaceholderAPI was enabled when this plugin enabled, so callers of
     * getPlaceholderHook must allow for null.
     */
    private PlaceholderAPIHook placeholderHook;
    private UpdateChecker updateChecker;
    /**
     * Null unless rest-api.enabled is true; onDisable checks it before stopping the server.
     */
    private EconomyApiServer apiServer;

    @Override
    public void onEnable() {
        // Configuration is checked before anything else is built, because the cache duration, REST
        // and debug decisions below all read getConfig() afterwards.
        configHandler = new ConfigHandler(this);
        configHandler.validateAndFix();
        safetyManager = new ConfigValidate(this);
        messageUtil = new MessageUtil(this);

        currencyManager = new CurrencyManager(this);
        // Currencies are loaded right after their manager exists and before any other manager is
        // built; reloadAll repeats the same call.
        currencyManager.loadCurrencies();
        exchangeManager = new ExchangeManager(this);
        // The baltop cache lifetime comes from baltop-cache-duration and is 300 when the key is
        // missing.
        cacheManager = new CacheManager(getConfig().getLong("baltop-cache-duration", 300));

        database = new Database(this);
        // connect() runs before getImplementation() is read for the health check.
        database.connect();
        dbHealthCheck = new DatabaseHealthCheck(this, database.getImplementation());
        // Scheduled asynchronously with no initial delay and then every HEALTH_CHECK_PERIOD_TICKS,
        // so a slow connection check runs off the server thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this, dbHealthCheck::validateConnection,
                0L, HEALTH_CHECK_PERIOD_TICKS);
        transactionLogger = new TransactionLogger(this);
        relishConnectionsHook = new RelishConnectionsHook(this);
        licenseManager = new LicenseManager(this);

        guiConfigManager = new GUIConfigManager(this);
        priceManager = new PriceManager(this);
        shopManager = new ShopManager(this);
        shopFavoritesManager = new ShopFavoritesManager(this);
        smartSpawnerHook = new SmartSpawnerHook();

        shopGUI = new ShopGUI(this);
        shopPurchaseGUI = new ShopPurchaseGUI(this);
        sellGUI = new SellGUI(this);
        transactionLogGUI = new TransactionLogGUI(this);
        shopBatchAddGUI = new ShopBatchAddGUI(this);
        sellBatchAddGUI = new SellBatchAddGUI(this);
        atmGUI = new AtmGUI(this);

        physicalCurrencyManager = new PhysicalCurrencyManager(this);
        physicalCurrencyManager.reload();
        vaultManager = new VaultManager(this);
        vaultGUI = new VaultGUI(this);
        vaultPasswordGUI = new VaultPasswordGUI(this);
        // Vault syncing waits until both VaultManager and VaultGUI exist.
        vaultManager.syncAllVaults();
        itemPriceLoreService = new ItemPriceLoreService(this);
        accountManager = new AccountManager(this);

        PluginManager pluginManager = getServer().getPluginManager();
        // PlaceholderAPI is hooked only if it is already enabled at this point; if it is enabled
        // later, placeholderHook stays null.
        if (pluginManager.isPluginEnabled("PlaceholderAPI")) {
            placeholderHook = new PlaceholderAPIHook(this);
            placeholderHook.register();
        }
        updateChecker = new UpdateChecker(this);
        // The REST server is off unless rest-api.enabled is true; it reads its own port in
        // start().
        if (getConfig().getBoolean("rest-api.enabled", false)) {
            apiServer = new EconomyApiServer(this);
            apiServer.start();
        }

        // Listeners are registered after every manager and GUI they take or look up has been
        // built, so no event handler can reach an unset field.
        pluginManager.registerEvents(new PlayerListener(this), this);
        pluginManager.registerEvents(new ShopGUIListener(this, shopGUI), this);
        pluginManager.registerEvents(new ShopPurchaseGUIListener(this, shopPurchaseGUI), this);
        pluginManager.registerEvents(new SellGUIListener(this, sellGUI), this);
        pluginManager.registerEvents(new TransactionLogGUIListener(this, transactionLogGUI), this);
        pluginManager.registerEvents(new ShopBatchAddGUIListener(this, shopBatchAddGUI), this);
        pluginManager.registerEvents(new SellBatchAddGUIListener(sellBatchAddGUI), this);
        pluginManager.registerEvents(new PhysicalCurrencyListener(this), this);
        pluginManager.registerEvents(new VaultListener(this), this);
        pluginManager.registerEvents(new ItemPriceLoreListener(this), this);

        // The command must be declared as "re" in plugin.yml; getCommand returns null for an
        // undeclared name.
        getCommand("re").setExecutor(new RelishCommand(this));
    }

    @Override
    public void onDisable() {
        if (accountManager != null) {
            accountManager.saveAllAccounts();
        }
        if (apiServer != null) {
            apiServer.stop();
        }
        if (vaultManager != null) {
            vaultManager.cleanupAllHolograms();
        }
        if (database != null) {
            database.disconnect();
        }
    }

    /** Reloads the configuration files and every manager that reads them (/re reload). */
    public void reloadAll() {
        // Follows the onEnable order: configuration and messages first, currencies before exchange
        // rates, then the GUI, price, shop and physical-currency settings, and online accounts
        // last. The database, REST server, baltop cache, PlaceholderAPI hook and listeners are not
        // rebuilt here.
        configHandler.reloadAndValidate();
        messageUtil.reload();
        currencyManager.loadCurrencies();
        exchangeManager.loadExchangeRates();
        guiConfigManager.reload();
        priceManager.reload();
        shopManager.reload();
        shopFavoritesManager.reload();
        physicalCurrencyManager.reload();
        itemPriceLoreService.reloadSettings();
        accountManager.refreshOnlinePlayers();
    }

    /**
     * Read from getConfig() on every call rather than cached in a field.
     */
    public boolean isDebugMode() {
        return getConfig().getBoolean("debug-mode", false);
    }

    public void debug(String message) {
        if (isDebugMode()) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    /**
     * A currency has physical-item actions only if its config section contains a physical-item
     * subsection. Within that subsection, a missing action key counts as enabled. Example: gold
     * with physical-item: {withdraw: false} gives false for "withdraw" and true for "deposit". A
     * currency with no subsection, or a name the CurrencyManager does not know, gives false for
     * every action.
     */
    public boolean isCurrencyPhysicalActionEnabled(String currency, String action) {
        ConfigurationSection section = currencyManager.getCurrencyConfigSection(currency);
        if (section == null || !section.isConfigurationSection("physical-item")) {
            return false;
        }
        return section.getBoolean("physical-item." + action, true);
    }

    /**
     * The getters return the instances built in onEnable; they are null before onEnable, and
     * reloadAll keeps the same instances rather than replacing them.
     */
    public ConfigHandler getConfigHandler() { return configHandler; }
    public ConfigValidate getSafetyManager() { return safetyManager; }
    public MessageUtil getMessageUtil() { return messageUtil; }
    public CurrencyManager getCurrencyManager() { return currencyManager; }
    public ExchangeManager getExchangeManager() { return exchangeManager; }
    public CacheManager getCacheManager() { return cacheManager; }
    public Database getDatabase() { return database; }
    public DatabaseHealthCheck getDbHealthCheck() { return dbHealthCheck; }
    public TransactionLogger getTransactionLogger() { return transactionLogger; }
    public RelishConnectionsHook getRelishConnectionsHook() { return relishConnectionsHook; }
    public LicenseManager getLicenseManager() { return licenseManager; }
    public GUIConfigManager getGUIConfigManager() { return guiConfigManager; }
    public PriceManager getPriceManager() { return priceManager; }
    public ShopManager getShopManager() { return shopManager; }
    public ShopFavoritesManager getShopFavoritesManager() { return shopFavoritesManager; }
    public SmartSpawnerHook getSmartSpawnerHook() { return smartSpawnerHook; }
    public ShopGUI getShopGUI() { return shopGUI; }
    public ShopPurchaseGUI getShopPurchaseGUI() { return shopPurchaseGUI; }
    public SellGUI getSellGUI() { return sellGUI; }
    public TransactionLogGUI getTransactionLogGUI() { return transactionLogGUI; }
    public ShopBatchAddGUI getShopBatchAddGUI() { return shopBatchAddGUI; }
    public SellBatchAddGUI getSellBatchAddGUI() { return sellBatchAddGUI; }
    public AtmGUI getAtmGUI() { return atmGUI; }
    public PhysicalCurrencyManager getPhysicalCurrencyManager() { return physicalCurrencyManager; }
    public VaultManager getVaultManager() { return vaultManager; }
    public VaultGUI getVaultGUI() { return vaultGUI; }
    public VaultPasswordGUI getVaultPasswordGUI() { return vaultPasswordGUI; }
    public ItemPriceLoreService getItemPriceLoreService() { return itemPriceLoreService; }
    public AccountManager getAccountManager() { return accountManager; }
    public PlaceholderAPIHook getPlaceholderHook() { return placeholderHook; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
}
