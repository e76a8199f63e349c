/*
 * Loads shop.yml into in-memory lookups and answers shop queries from them: which vanilla
 * materials are buyable, what they cost, and which custom item templates exist. loadShopConfig or
 * reload reads the file, then loadShopSettings fills the cached settings, custom items and
 * available materials in that order. Category getters read shopConfig directly on each call. Every
 * mutator edits shopConfig, saves it to shop.yml and calls reload, so the maps are rebuilt from
 * the file just written and the shop GUI reloads its categories.
 */
package relish.economy.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

import relish.economy.RelishEconomy;
import relish.economy.util.ValidationUtil;

public class ShopManager {
    private final RelishEconomy plugin;
    private FileConfiguration shopConfig;
    private File shopFile;
    /**
     * Only enabled categories' vanilla materials are put here, and always with the value true; a
     * missing key reads as unavailable.
     */
    private final Map<Material, Boolean> availableItems;
    /**
     * Keyed by the normalized id, which is the part after "custom:" in category entries.
     */
    private final Map<String, CustomShopItem> customItems;
    /**
     * Raw item names already reported as invalid, so a bad name listed in several categories is
     * logged once per load. Cleared on each reload.
     */
    private final Set<String> loggedInvalidMaterials;
    /**
     * True only when shop.yml was just copied from the bundled default; loadCustomItems then seeds
     * the example custom item.
     */
    private boolean restoredFromDefaults;
    
    // Cached settings
    private String buyCurrency;
    /**
     * Used as the default divisor when deriving a custom item's sell price and as the factor from
     * sell price to buy price.
     */
    private double buyMultiplier;
    private boolean shopEnabled;
    private boolean showUnpricedItems;

    /**
     * Maps must exist before loadShopConfig runs, because loading fills them.
     */
    public ShopManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.availableItems = new HashMap<>();
        this.customItems = new HashMap<>();
        this.loggedInvalidMaterials = new HashSet<>();
        loadShopConfig();
    }

    private void loadShopConfig() {
        shopFile = new File(plugin.getDataFolder(), "shop.yml");
        restoredFromDefaults = false;

        // saveResource with replace=false copies the bundled shop.yml only when no file exists on
        // disk.
        if (!shopFile.exists()) {
            plugin.saveResource("shop.yml", false);
            plugin.getLogger().info("Created default shop.yml");
            restoredFromDefaults = true;
        }

        shopConfig = YamlConfiguration.loadConfiguration(shopFile);
        loadShopSettings();
    }


    /**
     * Clearing first matters because loadShopSettings only adds entries; without it, a material
     * removed from the file or a disabled category would stay buyable.
     */
    public void reload() {
        // Clear existing data
        availableItems.clear();
        customItems.clear();
        loggedInvalidMaterials.clear(); // Clear logged invalid materials on reload

        restoredFromDefaults = false;

        // shopFile is normally set by the constructor; this keeps reload usable even if it is not.
        if (shopFile == null) {
            shopFile = new File(plugin.getDataFolder(), "shop.yml");
        }

        if (!shopFile.exists()) {
            plugin.saveResource("shop.yml", false);
            plugin.getLogger().info("Restored missing shop.yml from defaults");
            restoredFromDefaults = true;
        }

        // Re-reads from disk, so unsaved in-memory edits to shopConfig are replaced by the file
        // contents.
        shopConfig = YamlConfiguration.loadConfiguration(shopFile);
        loadShopSettings();

        plugin.getLogger()
                .info("Reloaded shop.yml with " + availableItems.size() + " material items and " + customItems.size() + " custom items");

        // Refresh categories in GUI if it's loaded
        if (plugin.getShopGUI() != null) {
            plugin.getShopGUI().reloadCategories();
        }
    }

    /**
     * Settings come first because loadCustomItems uses buyMultiplier and buyCurrency as defaults
     * for items that omit sell-price or currency.
     */
    private void loadShopSettings() {
        ConfigurationSection shopSection = shopConfig.getConfigurationSection("shop");
        if (shopSection != null) {
            this.shopEnabled = shopSection.getBoolean("enabled", true);
            this.buyCurrency = shopSection.getString("buy-currency", "dollars");
            this.buyMultiplier = shopSection.getDouble("buy-multiplier", 2.0);
            this.showUnpricedItems = shopSection.getBoolean("show-unpriced-items", false);
        } else {
            this.shopEnabled = true;
            this.buyCurrency = "dollars";
            this.buyMultiplier = 2.0;
            this.showUnpricedItems = false;
            plugin.getLogger().warning("No shop section found in shop.yml, using defaults");
        }

        loadCustomItems();

        // Load enabled categories and their items
        ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");
        if (categoriesSection == null) {
            plugin.getLogger().warning("No categories section found in shop.yml!");
            return;
        }

        int loaded = 0;
        int invalid = 0;
        for (String categoryName : categoriesSection.getKeys(false)) {
            ConfigurationSection categorySection = categoriesSection.getConfigurationSection(categoryName);
            if (categorySection == null) continue;

            // Categories without an enabled key count as disabled, so their items are never loaded
            // as available.
            boolean categoryEnabled = categorySection.getBoolean("enabled", false);
            if (categoryEnabled && categorySection.contains("items") && categorySection.isList("items")) {
                for (String itemName : categorySection.getStringList("items")) {
                    // Custom entries are served from customItems, not from availableItems.
                    if (isCustomItemKey(itemName)) {
                        continue;
                    }

                    // Every smartspawner:* entry collapses to the single SPAWNER material, so
                    // loaded rises only for the first such entry.
                    if (isSmartSpawnerEntryKey(itemName)) {
                        if (!availableItems.containsKey(Material.SPAWNER)) {
                            availableItems.put(Material.SPAWNER, true);
                            loaded++;
                        }
                        continue;
                    }

                    Material material = ValidationUtil.resolveMaterial(itemName);
                    if (material != null) {
                        availableItems.put(material, true);
                        loaded++;
                    } else {
                        // Only log each invalid material once
                        if (!loggedInvalidMaterials.contains(itemName)) {
                            // In debug mode this logs at warning level; otherwise it goes through
                            // plugin.debug.
                            if (plugin.isDebugMode()) {
                                plugin.getLogger().warning("Invalid material in category " + categoryName + ": " + itemName);
                            } else {
                                plugin.debug("Invalid material in category " + categoryName + ": " + itemName);
                            }
                            loggedInvalidMaterials.add(itemName);
                        }
                        invalid++;
                    }
                }
            }
        }

        plugin.debug("Loaded " + loaded + " available shop items from categories" +
                (invalid > 0 ? " (" + invalid + " invalid)" : ""));
    }

    private boolean isSmartSpawnerEntryKey(String itemKey) {
        return itemKey != null && itemKey.toLowerCase(Locale.ROOT).startsWith("smartspawner:");
    }

    /**
     * Example: a material from a disabled category was never put in the map, so getOrDefault
     * returns false.
     */
    public boolean isAvailableInShop(Material material) {
        return availableItems.getOrDefault(material, false);
    }

    /**
     * Buy price is the price manager's sell price times buyMultiplier: a sell price of 10 with
     * multiplier 2.0 gives 20. Zero means not buyable, either because the material is not listed
     * in an enabled category or has no positive sell price.
     */
    public double getBuyPrice(Material material) {
        if (!isAvailableInShop(material)) {
            return 0.0;
        }

        double sellPrice = plugin.getPriceManager().getPrice(material);
        if (sellPrice <= 0) {
            return 0.0; // Item has no sell price, so it can't be bought either
        }

        return sellPrice * buyMultiplier;
    }

    /**
     * Takes the currency from the price manager per material and does not consult the cached shop
     * buy-currency setting.
     */
    public String getBuyCurrency(Material material) {
        // Use the same currency as selling
        return plugin.getPriceManager().getItemCurrency(material);
    }

    public String getBuyCurrency() {
        return buyCurrency;
    }

    public double getBuyMultiplier() {
        return buyMultiplier;
    }

    public boolean isShopEnabled() {
        return shopEnabled;
    }

    /**
     * This is HashMap.keySet, a live view of availableItems, so it changes on the next reload.
     */
    public Set<Material> getAvailableItems() {
        return availableItems.keySet();
    }

    /**
     * Case-insensitive prefix check: "CUSTOM:Foo" and "custom:foo" both match.
     */
    public boolean isCustomItemKey(String itemKey) {
        return itemKey != null && itemKey.toLowerCase().startsWith("custom:");
    }

    /**
     * Lowercases, then replaces every character outside a-z, 0-9, underscore and hyphen with an
     * underscore; "My Sword!" becomes "my_sword_". Null yields an empty string, which callers
     * treat as no id.
     */
    public String normalizeCustomItemId(String id) {
        if (id == null) {
            return "";
        }
        return id.toLowerCase().replaceAll("[^a-z0-9_\\-]", "_");
    }

    /**
     * The id is normalized before lookup, so "Fancy Sword" finds the entry stored as
     * "fancy_sword".
     */
    public CustomShopItem getCustomItem(String id) {
        if (id == null) {
            return null;
        }
        return customItems.get(normalizeCustomItemId(id));
    }

    /**
     * Returns a new map so callers cannot add or remove entries; the CustomShopItem objects
     * themselves are shared.
     */
    public Map<String, CustomShopItem> getAllCustomItems() {
        return new HashMap<>(customItems);
    }

    public Map<Material, Boolean> getAllAvailableItems() {
        return new HashMap<>(availableItems);
    }

    public int getAvailableItemCount() {
        // Counts entries whose value is true; since loadShopSettings only ever stores true, this
        // equals the map size.
        return (int) availableItems.values().stream().filter(available -> available).count();
    }

    /**
     * Validates all material names in the shop config and returns a list of invalid ones
     *
     * @return List of invalid material names
     */
    public List<String> validateAllMaterials() {
        // Unlike loading, this checks every category whether enabled or not, and reports entries
        // as "category:item", such as "ores:DIAMND".
        List<String> invalidMaterials = new ArrayList<>();
        ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");

        if (categoriesSection == null) return invalidMaterials;

        for (String categoryName : categoriesSection.getKeys(false)) {
            ConfigurationSection categorySection = categoriesSection.getConfigurationSection(categoryName);
            if (categorySection == null) continue;

            if (categorySection.contains("items") && categorySection.isList("items")) {
                for (String itemName : categorySection.getStringList("items")) {
                    // Custom and smartspawner entries are not material names, so they are never
                    // reported.
                    if (isCustomItemKey(itemName)) {
                        continue;
                    }

                    if (isSmartSpawnerEntryKey(itemName)) {
                        continue;
                    }

                    if (ValidationUtil.resolveMaterial(itemName) == null) {
                        invalidMaterials.add(categoryName + ":" + itemName);
                    }
                }
            }
        }

        return invalidMaterials;
    }

    // Shop settings
    public int getItemsPerPage() {
        return shopConfig.getInt("shop.items-per-page", 28);
    }

    public boolean areCategoriesEnabled() {
        return shopConfig.getBoolean("shop.categories-enabled", true);
    }

    public boolean isSearchEnabled() {
        return shopConfig.getBoolean("shop.search-enabled", false);
    }

    public boolean shouldShowUnpricedItems() {
        return showUnpricedItems;
    }

    // Category methods
    public String getCategoryDisplayName(String category) {
        return shopConfig.getString("categories." + category + ".display-name", category);
    }

    public String getCategoryIcon(String category) {
        return shopConfig.getString("categories." + category + ".icon", "CHEST");
    }

    public String getCategoryDescription(String category) {
        return shopConfig.getString("categories." + category + ".description", "No description available");
    }

    public boolean isCategoryEnabled(String category) {
        // Defaults to false, matching loadShopSettings, so a category without an enabled key is
        // hidden.
        return shopConfig.getBoolean("categories." + category + ".enabled", false);
    }

    public List<String> getCategoryItems(String category) {
        // Returns an empty list when the category or its items key is absent.
        return shopConfig.getStringList("categories." + category + ".items");
    }

    public Set<String> getEnabledCategories() {
        Set<String> enabledCategories = new HashSet<>();
        ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");

        if (categoriesSection == null) return enabledCategories;

        for (String categoryName : categoriesSection.getKeys(false)) {
            if (isCategoryEnabled(categoryName)) {
                enabledCategories.add(categoryName);
            }
        }

        return enabledCategories;
    }

    // Get slot position for a category (format: "page:slot" or just slot number)
    public int getCategorySlot(String category) {
        Object slotValue = shopConfig.get("categories." + category + ".slot");
        if (slotValue instanceof String slotStr) {
            // Handle "page:slot" format
            if (slotStr.contains(":")) {
                String[] parts = slotStr.split(":");
                if (parts.length == 2) {
                    try {
                        return Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("Invalid slot format for category " + category + ": " + slotStr);
                    }
                }
            } else {
                try {
                    return Integer.parseInt(slotStr);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid slot format for category " + category + ": " + slotStr);
                }
            }
        } else if (slotValue instanceof Integer) {
            return (Integer) slotValue;
        }
        return -1; // No valid slot set
    }

    // Get page number for a category
    public int getCategoryPage(String category) {
        Object slotValue = shopConfig.get("categories." + category + ".slot");
        if (slotValue instanceof String slotStr) {
            if (slotStr.contains(":")) {
                String[] parts = slotStr.split(":");
                if (parts.length == 2) {
                    try {
                        return Integer.parseInt(parts[0]);
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("Invalid page format for category " + category + ": " + slotStr);
                    }
                }
            }
        }
        return 1; // Default to page 1
    }

    // Get the original slot string (for preserving format)
    public String getCategorySlotString(String category) {
        Object slotValue = shopConfig.get("categories." + category + ".slot");
        if (slotValue != null) {
            return slotValue.toString();
        }
        return "1:0";
    }

    // Methods for managing categories in shop.yml
    public boolean createCustomCategory(String categoryName, String displayName, String icon,
                                        String description, String slot, boolean enabled) {
        // Returns false without changes when the category key already exists, so existing
        // categories are never overwritten.
        if (shopConfig.contains("categories." + categoryName)) {
            return false; // Category already exists
        }

        ConfigurationSection categorySection = shopConfig.createSection("categories." + categoryName);
        categorySection.set("display-name", displayName);
        categorySection.set("icon", icon);
        categorySection.set("description", description);
        categorySection.set("enabled", enabled);
        // Stored as the given string, so getCategorySlot and getCategoryPage parse it through
        // their String branch.
        categorySection.set("slot", slot);  // Save as string directly
        categorySection.set("items", new ArrayList<String>());

        // Save first, then reload, so the rebuilt maps and GUI categories come from the file just
        // written; if saving throws, reload is skipped and false is returned.
        try {
            shopConfig.save(shopFile);
            reload();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save custom category: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entries are stored in a canonical form so duplicates are detected: vanilla names uppercased
     * ("diamond" to "DIAMOND"), custom keys lowercased, smartspawner keys normalized by the hook
     * when present, otherwise lowercased. Returns false when the category is missing or the entry
     * is already listed.
     */
    public boolean addItemToCategory(String categoryName, String itemName) {
        if (!shopConfig.contains("categories." + categoryName)) {
            return false;
        }

        List<String> items = shopConfig.getStringList("categories." + categoryName + ".items");
        String normalized;
        if (isCustomItemKey(itemName)) {
            normalized = itemName.toLowerCase();
        } else if (isSmartSpawnerEntryKey(itemName)) {
            normalized = plugin.getSmartSpawnerHook() != null
                    ? plugin.getSmartSpawnerHook().normalizeEntry(itemName)
                    : itemName.toLowerCase();
            // Falls back to the lowercased input when the hook yields null or blank, so an entry
            // is never stored empty.
            if (normalized == null || normalized.isBlank()) {
                normalized = itemName.toLowerCase();
            }
        } else {
            normalized = itemName.toUpperCase();
        }

        if (!items.contains(normalized)) {
            items.add(normalized);
            shopConfig.set("categories." + categoryName + ".items", items);

            try {
                shopConfig.save(shopFile);
                reload();
                return true;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to add item to category: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the same normalization as addItemToCategory so an entry added there can be removed with
     * any casing. Returns false when the category is missing or the entry is not listed, without
     * saving.
     */
    public boolean removeItemFromCategory(String categoryName, String itemName) {
        if (!shopConfig.contains("categories." + categoryName)) {
            return false;
        }

        List<String> items = shopConfig.getStringList("categories." + categoryName + ".items");
        String normalized;
        if (isCustomItemKey(itemName)) {
            normalized = itemName.toLowerCase();
        } else if (isSmartSpawnerEntryKey(itemName)) {
            normalized = plugin.getSmartSpawnerHook() != null
                    ? plugin.getSmartSpawnerHook().normalizeEntry(itemName)
                    : itemName.toLowerCase();
            if (normalized == null || normalized.isBlank()) {
                normalized = itemName.toLowerCase();
            }
        } else {
            normalized = itemName.toUpperCase();
        }

        if (items.remove(normalized)) {
            shopConfig.set("categories." + categoryName + ".items", items);

            try {
                shopConfig.save(shopFile);
                reload();
                return true;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to remove item from category: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Only existing categories are updated; the reload afterwards makes their items available or
     * removes them.
     */
    public boolean setCategoryEnabled(String categoryName, boolean enabled) {
        if (!shopConfig.contains("categories." + categoryName)) {
            return false;
        }

        shopConfig.set("categories." + categoryName + ".enabled", enabled);

        try {
            shopConfig.save(shopFile);
            reload();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to update category enabled status: " + e.getMessage());
            return false;
        }
    }

    public boolean setCategorySlot(String categoryName, String slot) {
        if (!shopConfig.contains("categories." + categoryName)) {
            return false;
        }

        shopConfig.set("categories." + categoryName + ".slot", slot);

        try {
            shopConfig.save(shopFile);
            reload();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to update category slot: " + e.getMessage());
            return false;
        }
    }

    /**
     * Includes disabled categories, unlike getEnabledCategories.
     */
    public Set<String> getAllCategories() {
        Set<String> allCategories = new HashSet<>();
        ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");

        if (categoriesSection != null) {
            allCategories.addAll(categoriesSection.getKeys(false));
        }

        return allCategories;
    }

    /**
     * Stores the template under custom-items.<normalized id> and lists "custom:<id>" in the
     * category. Returns false on a missing category, null template, non-positive price or blank
     * currency. An existing custom item with the same normalized id is overwritten.
     */
    public boolean addCustomItemToCategory(String categoryName, String id, ItemStack template, double buyPrice, String currency) {
        if (!shopConfig.contains("categories." + categoryName)) {
            return false;
        }
        if (template == null || buyPrice <= 0 || currency == null || currency.isBlank()) {
            return false;
        }

        String normalizedId = normalizeCustomItemId(id);
        // Normalization only produces a blank id for null or empty input, since every other
        // character maps to something.
        if (normalizedId.isBlank()) {
            return false;
        }

        String key = "custom-items." + normalizedId;
        String serialized;
        try {
            serialized = serializeItemStack(template);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to serialize custom shop item " + normalizedId + ": " + e.getMessage());
            return false;
        }

        // Sell price is derived from the buy price: 2500 with multiplier 2.0 gives 1250. Math.max
        // keeps the divisor at least 0.01, so a multiplier of 0 divides by 0.01 instead of zero.
        double sellPrice = buyPrice / Math.max(0.01, this.buyMultiplier);

        shopConfig.set(key + ".item", serialized);
        shopConfig.set(key + ".buy-price", buyPrice);
        shopConfig.set(key + ".sell-price", sellPrice);
        shopConfig.set(key + ".currency", currency);

        String categoryEntry = "custom:" + normalizedId;
        List<String> items = shopConfig.getStringList("categories." + categoryName + ".items");
        // Skips a duplicate listing, but the item data above is still rewritten and the file
        // saved.
        if (!items.contains(categoryEntry)) {
            items.add(categoryEntry);
            shopConfig.set("categories." + categoryName + ".items", items);
        }

        try {
            shopConfig.save(shopFile);
            reload();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to add custom item to category: " + e.getMessage());
            return false;
        }
    }

    /**
     * Invalid entries are skipped one by one so a single bad item never stops the rest from
     * loading.
     */
    private void loadCustomItems() {
        ConfigurationSection customSection = shopConfig.getConfigurationSection("custom-items");
        if (customSection == null) {
            // When the file was just restored and has no custom-items section, an empty section is
            // created and the example seeded.
            if (restoredFromDefaults) {
                shopConfig.createSection("custom-items");
                seedExampleCustomItemIfMissing();
            }
            return;
        }

        if (restoredFromDefaults && customSection.getKeys(false).isEmpty()) {
            seedExampleCustomItemIfMissing();
        }

        for (String rawId : customSection.getKeys(false)) {
            String id = normalizeCustomItemId(rawId);
            // The config path keeps the raw key because lookups need the exact YAML key, while the
            // map uses the normalized id: "Fancy Sword" is read at custom-items.Fancy Sword and
            // stored as "fancy_sword".
            String path = "custom-items." + rawId;

            String serialized = shopConfig.getString(path + ".item", "");
            double buyPrice = shopConfig.getDouble(path + ".buy-price", 0D);
            // When sell-price is absent it is derived as buy price divided by the multiplier, as
            // in addCustomItemToCategory.
            double sellPrice = shopConfig.getDouble(path + ".sell-price", buyPrice / Math.max(0.01, this.buyMultiplier));
            String currency = shopConfig.getString(path + ".currency", this.buyCurrency);

            if (serialized.isBlank() || buyPrice <= 0 || currency == null || currency.isBlank()) {
                if (plugin.isDebugMode()) {
                    plugin.getLogger().warning("Skipping invalid custom shop item '" + rawId + "': missing item/buy-price/currency");
                } else {
                    plugin.debug("Skipping invalid custom shop item '" + rawId + "': missing item/buy-price/currency");
                }
                continue;
            }

            try {
                ItemStack template = deserializeItemStack(serialized);
                // deserializeItemStack returns null when the stored object is not an ItemStack;
                // air is rejected too since it cannot be shown or given.
                if (template == null || template.getType().isAir()) {
                    plugin.getLogger().warning("Skipping custom shop item '" + rawId + "': invalid item template");
                    continue;
                }

                // The template is kept at amount 1 whatever amount was serialized.
                template.setAmount(1);
                customItems.put(id, new CustomShopItem(id, template, buyPrice, currency, sellPrice));
            } catch (Exception e) {
                if (plugin.isDebugMode()) {
                    plugin.getLogger().warning("Failed to load custom shop item '" + rawId + "': " + e.getMessage());
                } else {
                    plugin.debug("Failed to load custom shop item '" + rawId + "': " + e.getMessage());
                }
            }
        }
    }

    /**
     * Does nothing when the example already has an item value, so repeated calls never overwrite
     * edits to it.
     */
    private void seedExampleCustomItemIfMissing() {
        String exampleId = "example_custom_item";
        String basePath = "custom-items." + exampleId;

        if (shopConfig.contains(basePath + ".item")) {
            return;
        }

        try {
            ItemStack item = new ItemStack(Material.CARROT_ON_A_STICK, 1);
            ItemMeta meta = item.getItemMeta();
            // getItemMeta can return null for some materials; the item is then seeded without name
            // or lore.
            if (meta != null) {
                meta.displayName(Component.text("Example Custom Item"));
                meta.lore(List.of(
                        Component.text("This is a seeded example custom item."),
                        Component.text("Edit buy-price/currency and add"),
                        Component.text("'custom:" + exampleId + "' to a category items list.")
                ));
                item.setItemMeta(meta);
            }

            String serialized = serializeItemStack(item);
            double buyPrice = 2500.0;
            // With the default multiplier 2.0 the seeded sell price is 1250.
            double sellPrice = buyPrice / Math.max(0.01, this.buyMultiplier);

            shopConfig.set(basePath + ".item", serialized);
            shopConfig.set(basePath + ".buy-price", buyPrice);
            shopConfig.set(basePath + ".sell-price", sellPrice);
            shopConfig.set(basePath + ".currency", this.buyCurrency);

            // Saves immediately because this runs during loading, outside the mutators that save
            // then reload.
            shopConfig.save(shopFile);
            plugin.getLogger().info("Seeded example custom shop item: custom:" + exampleId);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to seed example custom shop item: " + e.getMessage());
        }
    }

    /**
     * Writes the item with Bukkit's object stream and Base64-encodes the bytes so it fits in a
     * single YAML string.
     */
    private String serializeItemStack(ItemStack item) throws IOException {
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOut = new BukkitObjectOutputStream(byteOut)) {
            dataOut.writeObject(item);
            return Base64.getEncoder().encodeToString(byteOut.toByteArray());
        }
    }

    /**
     * Reverses serializeItemStack: Base64-decode, then read one object with Bukkit's object
     * stream. Invalid Base64 makes Base64.Decoder throw IllegalArgumentException, which
     * loadCustomItems catches.
     */
    private ItemStack deserializeItemStack(String base64) throws IOException, ClassNotFoundException {
        byte[] raw = Base64.getDecoder().decode(base64);
        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(raw);
             BukkitObjectInputStream dataIn = new BukkitObjectInputStream(byteIn)) {
            Object obj = dataIn.readObject();
            return (obj instanceof ItemStack item) ? item : null;
        }
    }
}
