/*
 * Loads gui.yml from the plugin data folder, copying the bundled default on first run, and offers
 * typed getters over it with a hard-coded fallback for each key. Many paths are built from a GUI
 * prefix such as "shop", "sell" or "logs" followed by "-gui.", which is the gui argument of the
 * button and glass-pane methods. Material and Sound names are uppercased and resolved by enum
 * name; an invalid name logs a warning and falls back to a fixed constant. replacePlaceholders
 * fills "{key}" tokens in templates read from here. reload re-reads the file from disk, while save
 * writes the in-memory configuration back to it.
 */
package relish.economy.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import relish.economy.RelishEconomy;

/**
 * Manages GUI configuration from gui.yml
 */
public class GUIConfigManager {

    private final RelishEconomy plugin;
    /**
     * Both fields are replaced on every load, and the getters read whichever configuration was
     * loaded last.
     */
    private File guiFile;
    private FileConfiguration guiConfig;

    public GUIConfigManager(RelishEconomy plugin) {
        this.plugin = plugin;
        loadGUIConfig();
    }

    /**
     * Load GUI configuration from file
     */
    private void loadGUIConfig() {
        // Create file if it doesn't exist
        guiFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!guiFile.exists()) {
            try {
                // Creates the data folder first, so the copy below has somewhere to write.
                guiFile.getParentFile().mkdirs();

                // Copy default gui.yml from resources
                try (InputStream inputStream = plugin.getResource("gui.yml")) {
                    if (inputStream != null) {
                        java.nio.file.Files.copy(inputStream, guiFile.toPath());
                        plugin.getLogger().info("Created default gui.yml configuration file");
                    } else {
                        plugin.getLogger().warning("Could not find default gui.yml in plugin resources");
                        // An empty file is created instead, so every getter then returns its
                        // hard-coded default.
                        guiFile.createNewFile();
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create gui.yml: " + e.getMessage());
                if (plugin.isDebugMode()) {
                    e.printStackTrace();
                }
            }
        }

        // Load configuration
        guiConfig = YamlConfiguration.loadConfiguration(guiFile);
        // getKeys(true) counts every path, section nodes included, so the logged number exceeds
        // the leaf settings.
        plugin.debug("Loaded GUI configuration with " + guiConfig.getKeys(true).size() + " settings");
    }

    /**
     * Reload GUI configuration
     */
    public void reload() {
        // Runs the creation step again, so a deleted gui.yml is recreated from the bundled
        // default.
        loadGUIConfig();
        plugin.debug("Reloaded GUI configuration");
    }

    /**
     * Save GUI configuration
     */
    public void save() {
        try {
            // Writes the in-memory configuration, overwriting any edits made to gui.yml on disk
            // since the last load.
            guiConfig.save(guiFile);
            plugin.debug("Saved GUI configuration");
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save gui.yml: " + e.getMessage());
            if (plugin.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    // ==================== Shop GUI Methods ====================

    public String getShopTitle() {
        return guiConfig.getString("shop-gui.title", "<#fdb833><bold>Shop");
    }

    public int getShopSize() {
        // Default 54 is six inventory rows of nine slots.
        return guiConfig.getInt("shop-gui.size", 54);
    }

    public int getItemsPerPage() {
        return guiConfig.getInt("shop-gui.items-per-page", 28);
    }

    // ==================== Sell GUI Methods ====================

    public String getSellTitle() {
        return guiConfig.getString("sell-gui.title", "<#fdb833>Sell <gray>Items");
    }

    public int getSellSize() {
        return guiConfig.getInt("sell-gui.size", 54);
    }

    // ==================== Transaction Logs GUI Methods ====================

    public String getLogsTitle() {
        return guiConfig.getString("logs-gui.title", "<#fdb833><bold>Transaction Logs");
    }

    public int getLogsSize() {
        return guiConfig.getInt("logs-gui.size", 54);
    }

    public String getLogsEntryName() {
        return guiConfig.getString("logs-gui.transaction-item.name", "<#fdc43f><bold>{type}");
    }

    public List<String> getLogsEntryLore() {
        // Bukkit returns an empty list when the path is missing, so callers get no lore lines
        // rather than null.
        return guiConfig.getStringList("logs-gui.transaction-item.lore");
    }

    public String getLogsEmptyName() {
        return guiConfig.getString("logs-gui.empty-state.name", "<#fdc43f><bold>No Transactions Yet");
    }

    public List<String> getLogsEmptyLore() {
        return guiConfig.getStringList("logs-gui.empty-state.lore");
    }

    // ==================== Button Methods ====================

    public int getButtonSlot(String gui, String button) {
        // E.g. gui "shop" and button "next" read "shop-gui.buttons.next.slot"; -1 means no slot is
        // configured.
        return guiConfig.getInt(gui + "-gui.buttons." + button + ".slot", -1);
    }

    public org.bukkit.Material getButtonMaterial(String gui, String button) {
        String materialName = guiConfig.getString(gui + "-gui.buttons." + button + ".material", "STONE");
        try {
            // Uppercasing lets gui.yml use lowercase names such as "arrow".
            return org.bukkit.Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material for " + gui + " GUI button " + button + ": " + materialName);
            return org.bukkit.Material.STONE;
        }
    }

    public String getButtonName(String gui, String button) {
        return guiConfig.getString(gui + "-gui.buttons." + button + ".name", "Button");
    }

    public List<String> getButtonLore(String gui, String button) {
        return guiConfig.getStringList(gui + "-gui.buttons." + button + ".lore");
    }

    // ==================== Item Formatting Methods ====================

    public String getCategoryItemName() {
        return guiConfig.getString("shop-gui.category-item.name", "<#fdc43f><bold>{display_name}");
    }

    public List<String> getCategoryItemLore() {
        return guiConfig.getStringList("shop-gui.category-item.lore");
    }

    public String getShopItemName() {
        return guiConfig.getString("shop-gui.shop-item.name", "<#fdc43f><bold>{item_name}");
    }

    public List<String> getShopItemLore() {
        return guiConfig.getStringList("shop-gui.shop-item.lore");
    }

    public String getPriceFormat(String type) {
        return guiConfig.getString("shop-gui.price-format." + type, "{price}");
    }

    // ==================== Message Methods ====================

    public String getMessage(String path) {
        // A missing message gives visible "Message not found: ..." text instead of null.
        return guiConfig.getString("messages." + path, "Message not found: " + path);
    }

    public List<String> getMessageList(String path) {
        return guiConfig.getStringList("messages." + path);
    }

    // ==================== Generic Accessors ====================

    public String getConfigString(String path, String defaultValue) {
        return guiConfig.getString(path, defaultValue);
    }

    public List<String> getConfigStringList(String path) {
        return guiConfig.getStringList(path);
    }

    public int getConfigInt(String path, int defaultValue) {
        return guiConfig.getInt(path, defaultValue);
    }

    public List<Integer> getConfigIntList(String path) {
        return guiConfig.getIntegerList(path);
    }

    public org.bukkit.Material getConfigMaterial(String path, org.bukkit.Material defaultMaterial) {
        // defaultMaterial must be non-null because its name() is used as the fallback string.
        String materialName = guiConfig.getString(path, defaultMaterial.name());
        try {
            return org.bukkit.Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material for gui config path " + path + ": " + materialName);
            return defaultMaterial;
        }
    }

    // ==================== Sound Methods ====================

    public org.bukkit.Sound getSound(String category, String action) {
        String soundName = guiConfig.getString("sounds." + category + "." + action, "UI_BUTTON_CLICK");
        try {
            // A name that matches no Sound constant falls back to UI_BUTTON_CLICK with a warning.
            return org.bukkit.Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound: " + soundName);
            return org.bukkit.Sound.UI_BUTTON_CLICK;
        }
    }

    public float getSoundVolume() {
        // Stored as a double in YAML and narrowed to the float that playSound takes.
        return (float) guiConfig.getDouble("sounds.volume", 1.0);
    }

    public float getSoundPitch() {
        return (float) guiConfig.getDouble("sounds.pitch", 1.0);
    }

    public void playSound(org.bukkit.entity.Player player, String category, String action) {
        org.bukkit.Sound sound = getSound(category, action);
        float volume = getSoundVolume();
        float pitch = getSoundPitch();
        // Player.playSound plays at the player's own location and only to that player.
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    // ==================== Pattern Methods ====================

    public List<Integer> getCategorySlots() {
        // Empty when unset, leaving callers to decide where categories go.
        return guiConfig.getIntegerList("advanced.category-slots");
    }

    // ==================== Glass Pane Methods ====================

    public boolean isGlassPanesEnabled(String gui) {
        return guiConfig.getBoolean(gui + "-gui.glass-panes.enabled", false);
    }

    public org.bukkit.Material getGlassPaneMaterial(String gui) {
        String materialName = guiConfig.getString(gui + "-gui.glass-panes.material", "GRAY_STAINED_GLASS_PANE");
        try {
            return org.bukkit.Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid glass pane material for " + gui + " GUI: " + materialName);
            return org.bukkit.Material.GRAY_STAINED_GLASS_PANE;
        }
    }

    public String getGlassPaneName(String gui) {
        // Default is a single space, so filler panes show a blank name.
        return guiConfig.getString(gui + "-gui.glass-panes.name", " ");
    }

    public List<Integer> getGlassPaneSlots(String gui) {
        return guiConfig.getIntegerList(gui + "-gui.glass-panes.slots");
    }

    public boolean isSellGlassPaneFooterOnly() {
        // Defaults to true when the key is absent.
        return guiConfig.getBoolean("sell-gui.glass-panes.footer-only", true);
    }

    // ==================== Placeholder Methods ====================

    /**
     * Replace placeholders in text
     */
    public String replacePlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null) {
            return text;
        }

        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // A null value becomes empty text, so its token is simply removed.
            String value = entry.getValue() != null ? entry.getValue() : "";

            // Remove trailing .00 from formatted numbers for cleaner display
            // Strips .00 only when NOT followed by a digit (won't remove 5.00 from 5.005)
            value = value.replaceAll("(?<=\\d)\\.00(?=\\D|$)", "");

            // Replaces every occurrence, and later entries also scan text inserted by earlier
            // ones, so the result can depend on the map's iteration order.
            result = result.replace("{" + entry.getKey() + "}", value);
        }
        return result;
    }
}
