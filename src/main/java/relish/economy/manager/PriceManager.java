/*
 * Loads item sell prices from prices.yml in the plugin data folder into maps keyed by material,
 * recording a currency for each. After the explicit entries, loadPrices auto-fills unlisted items
 * with a default price and hands the whole map to RecipePriceValidator for anti-arbitrage caps.
 * Blocked materials come from the main plugin config and make isSellable false without removing
 * their price. setPrice and removePrice change the in-memory maps and the YAML, then save right
 * away; setTargetCurrency and reload clear the maps and rebuild them through loadPrices.
 */
package relish.economy.manager;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import relish.economy.RelishEconomy;
import relish.economy.util.RecipePriceValidator;
import relish.economy.util.ValidationUtil;

public class PriceManager {
    private final RelishEconomy plugin;
    private FileConfiguration pricesConfig;
    private File pricesFile;

    /**
     * Loading and setPrice insert only positive prices; itemCurrencies is kept in step with this
     * map, key for key.
     */
    private final Map<Material, Double> prices;
    private final Map<Material, String> itemCurrencies;
    private final RecipePriceValidator recipePriceValidator;

    /**
     * Read from the main config's blocked-items list, not from prices.yml.
     */
    private Set<Material> blockedMaterials;
    private String targetCurrency;
    private boolean sellEnabled;

    public PriceManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.prices = new EnumMap<>(Material.class);
        this.itemCurrencies = new EnumMap<>(Material.class);
        this.recipePriceValidator = new RecipePriceValidator(plugin);
        this.blockedMaterials = EnumSet.noneOf(Material.class);
        loadPricesConfig();
    }

    private void loadPricesConfig() {
        pricesFile = new File(plugin.getDataFolder(), "prices.yml");

        if (!pricesFile.exists()) {
            // Copies the bundled default without overwriting, and only when the file is absent.
            plugin.saveResource("prices.yml", false);
            plugin.getLogger().info("Created default prices.yml");
        }

        pricesConfig = YamlConfiguration.loadConfiguration(pricesFile);
        loadPrices();
    }

    public void reload() {
        // Clearing first ensures entries deleted from the file do not survive the reload.
        prices.clear();
        itemCurrencies.clear();
        blockedMaterials = EnumSet.noneOf(Material.class);

        if (pricesFile == null) {
            pricesFile = new File(plugin.getDataFolder(), "prices.yml");
        }

        if (!pricesFile.exists()) {
            plugin.saveResource("prices.yml", false);
            plugin.getLogger().info("Restored missing prices.yml from defaults");
        }

        pricesConfig = YamlConfiguration.loadConfiguration(pricesFile);

        loadPrices();
        plugin.getLogger().info("Reloaded prices.yml with " + prices.size() + " items");
    }

    private void loadPrices() {
        sellEnabled = pricesConfig.getBoolean("sell.enabled", true);

        targetCurrency = pricesConfig.getString("target-currency", "dollars");
        // Blocked materials must be known before auto-fill, which skips them.
        loadBlockedMaterials();

        ConfigurationSection pricesSection = pricesConfig.getConfigurationSection("prices");

        if (pricesSection == null) {
            plugin.getLogger().warning("No prices defined in prices.yml!");
            return;
        }

        int loaded = 0;
        int invalid = 0;

        // Only top-level keys are read; each must resolve to a material or it is counted as
        // invalid.
        for (String key : pricesSection.getKeys(false)) {
            Material material = ValidationUtil.resolveMaterial(key);
            if (material == null) {
                plugin.getLogger().warning("Invalid material in prices.yml: " + key);
                invalid++;
                continue;
            }
            // Support both simple (just a number) and detailed (with currency) formats
            if (pricesSection.isDouble(key) || pricesSection.isInt(key)) {
                // Simple format: just the price number
                double price = pricesSection.getDouble(key, 0);
                // Zero and negative prices are rejected and counted as invalid rather than stored.
                if (price > 0) {
                    prices.put(material, price);
                    itemCurrencies.put(material, targetCurrency);
                    loaded++;
                } else {
                    plugin.getLogger().warning("Invalid price for " + key + ": " + price + " (must be > 0)");
                    invalid++;
                }
            } else if (pricesSection.isConfigurationSection(key)) {
                // Detailed format: price + currency
                ConfigurationSection itemSection = pricesSection.getConfigurationSection(key);
                if (itemSection != null) {
                    double price = itemSection.getDouble("price", 0);
                    // The detailed form falls back to the target currency when no currency is
                    // given.
                    String currency = itemSection.getString("currency", targetCurrency);

                    if (price > 0) {
                        prices.put(material, price);
                        itemCurrencies.put(material, currency);
                        loaded++;
                    } else {
                        plugin.getLogger().warning("Invalid price for " + key + ": " + price + " (must be > 0)");
                        invalid++;
                    }
                }
            } else {
                // Any other value type, such as a plain string, is rejected.
                plugin.getLogger().warning("Invalid price format for " + key);
                invalid++;
            }
        }

        // Auto-fill runs before the caps, so auto-filled prices also go through the validator
        // together with explicit ones.
        int autoFilled = autoFillMissingMaterials();
        int capped = applyAntiArbitrageCaps();

        // The summary goes to the plugin's debug output only, not the regular log.
        plugin.debug("Loaded " + loaded + " item prices" + (invalid > 0 ? " (" + invalid + " invalid)" : "")
            + (autoFilled > 0 ? ", auto-filled " + autoFilled : "")
                + (capped > 0 ? ", anti-arbitrage capped " + capped : ""));
    }

    private void loadBlockedMaterials() {
        blockedMaterials = EnumSet.noneOf(Material.class);
        for (String blockedItem : plugin.getConfig().getStringList("blocked-items")) {
            Material blockedMaterial = ValidationUtil.resolveMaterial(blockedItem);
            if (blockedMaterial != null) {
                blockedMaterials.add(blockedMaterial);
            }
        }
    }

    /**
     * Gives every unpriced item the default price, for example 0.50 in the target currency, unless
     * it is blocked, listed under auto-fill-missing.exclude or excluded by default; a disabled
     * feature or a non-positive default adds nothing.
     */
    private int autoFillMissingMaterials() {
        if (!pricesConfig.getBoolean("auto-fill-missing.enabled", true)) {
            return 0;
        }

        double defaultPrice = pricesConfig.getDouble("auto-fill-missing.default-price", 0.50);
        if (defaultPrice <= 0) {
            return 0;
        }

        Set<Material> excluded = EnumSet.noneOf(Material.class);
        for (String name : pricesConfig.getStringList("auto-fill-missing.exclude")) {
            Material material = ValidationUtil.resolveMaterial(name);
            if (material != null) {
                excluded.add(material);
            }
        }

        int added = 0;
        for (Material material : Material.values()) {
            // Materials that exist only as blocks, and air, are never priced.
            if (!material.isItem() || material.isAir()) {
                continue;
            }
            // Explicit prices always win, because already priced materials are skipped here.
            if (prices.containsKey(material) || blockedMaterials.contains(material) || excluded.contains(material)) {
                continue;
            }
            if (isDefaultExcludedMaterial(material)) {
                continue;
            }

            prices.put(material, defaultPrice);
            itemCurrencies.put(material, targetCurrency);
            added++;
        }

        return added;
    }

    /**
     * Excludes spawn eggs, every material whose name contains COMMAND_BLOCK, and a fixed set of
     * technical or admin items.
     */
    private boolean isDefaultExcludedMaterial(Material material) {
        String name = material.name();
        return name.endsWith("_SPAWN_EGG")
            || name.contains("COMMAND_BLOCK")
                || material == Material.BARRIER
                || material == Material.BEDROCK
                || material == Material.STRUCTURE_VOID
            || material == Material.JIGSAW
            || material == Material.LIGHT
            || material == Material.DEBUG_STICK
            || material == Material.KNOWLEDGE_BOOK;
    }

    private int applyAntiArbitrageCaps() {
        if (!pricesConfig.getBoolean("anti-arbitrage.enabled", true)) {
            return 0;
        }

        // The ratio defaults to 0.95 and logging of each adjustment defaults to off.
        double maxRatio = pricesConfig.getDouble("anti-arbitrage.max-craft-sell-ratio", 0.95);
        boolean logAdjustments = pricesConfig.getBoolean("anti-arbitrage.log-adjustments", false);
        return recipePriceValidator.applyCaps(prices, maxRatio, logAdjustments);
    }

    public double getPrice(Material material) {
        // Unpriced materials return 0.0; blocked materials can still return a positive price, so
        // callers pair this with isSellable.
        return prices.getOrDefault(material, 0.0);
    }

    public boolean isSellable(Material material) {
        // The block list wins over any price, explicit or auto-filled.
        if (blockedMaterials.contains(material)) {
            return false;
        }
        Double price = prices.get(material);
        return price != null && price > 0;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public boolean isSellEnabled() {
        return sellEnabled;
    }

    public String getItemCurrency(Material material) {
        // Falls back to the current target currency for materials with no recorded currency.
        return itemCurrencies.getOrDefault(material, targetCurrency);
    }

    public Map<Material, Double> getAllPrices() {
        // Returns a read-only snapshot, so later price changes do not show through it.
        return Collections.unmodifiableMap(new EnumMap<>(prices));
    }

    public int getSellableItemCount() {
        // The count includes auto-filled and blocked materials, since both stay in the map.
        return prices.size();
    }


    /**
     * A non-positive price is rejected before anything changes; otherwise memory is updated first,
     * so the new price stays in effect even when the save fails and false is returned.
     */
    public boolean setPrice(Material material, double price, String currency) {
        if (price <= 0) {
            return false;
        }

        prices.put(material, price);
        itemCurrencies.put(material, currency != null ? currency : targetCurrency);

        // Update config with detailed format
        if (currency != null && !currency.equals(targetCurrency)) {
            // Keys use the lower-case material name; the detailed form is written only when the
            // currency differs from the target currency.
            pricesConfig.set("prices." + material.name().toLowerCase() + ".price", price);
            pricesConfig.set("prices." + material.name().toLowerCase() + ".currency", currency);
        } else {
            // Use simple format when currency is default
            pricesConfig.set("prices." + material.name().toLowerCase(), price);
        }

        try {
            pricesConfig.save(pricesFile);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save price for " + material.name() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the entry from memory and file, but on the next reload auto-fill gives the material
     * the default price again unless it is excluded or blocked.
     */
    public boolean removePrice(Material material) {
        prices.remove(material);
        itemCurrencies.remove(material);

        pricesConfig.set("prices." + material.name().toLowerCase(), null);
        try {
            pricesConfig.save(pricesFile);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to remove price for " + material.name() + ": " + e.getMessage());
            return false;
        }
    }

    public boolean hasPrice(Material material) {
        return prices.containsKey(material);
    }


    public void setTargetCurrency(String currency) {
        this.targetCurrency = currency;
        pricesConfig.set("target-currency", currency);
        try {
            // A failed save is only logged; the in-memory currency has already changed.
            pricesConfig.save(pricesFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save target currency: " + e.getMessage());
        }
        // Items priced in the simple or auto-filled format now pay out in the new currency
        prices.clear();
        // Rebuilds from the in-memory config rather than from disk, so edits made by setPrice and
        // removePrice remain, and the block list is read again as well.
        itemCurrencies.clear();
        loadPrices();
    }
}
