/*
 * Builds, reads and values currency items: creation renders a configured name and lore through
 * placeholder substitution, then stamps the currency name, the amount and an optional owner into
 * the item's persistent data container under the three keys made in the constructor. The reader
 * methods use those tags to recognize and value tagged notes. The natural-source methods value
 * ordinary untagged items of configured materials, so deposit callers can treat both kinds alike
 * through the getDeposit methods. Amount-to-item conversion splits a total into stacks by the
 * configured per-item value. Crafting recipes are registered per currency and their keys are
 * tracked, so reload can remove them before adding them again.
 */
package relish.economy.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

/**
 * Manages physical currency items
 */
public class PhysicalCurrencyManager {
    
    private final RelishEconomy plugin;
    /**
     * Together with amountKey, the presence of this tag is what marks an item as physical currency
     * in isPhysicalCurrency.
     */
    private final NamespacedKey currencyKey;
    private final NamespacedKey amountKey;
    /**
     * Written only when owner display is enabled for the currency; otherwise the tag is removed
     * from the meta.
     */
    private final NamespacedKey ownerKey;
    /**
     * Keys of the recipes this manager added to the server, so that unregisterRecipes removes only
     * those; as a set, registering the same key again does not add a second entry.
     */
    private final Set<NamespacedKey> registeredRecipeKeys;

    /**
     * The keys are namespaced to the plugin with fixed strings; changing a string would stop items
     * tagged under the old key from being recognized.
     */
    public PhysicalCurrencyManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.currencyKey = new NamespacedKey(plugin, "currency_type");
        this.amountKey = new NamespacedKey(plugin, "currency_amount");
        this.ownerKey = new NamespacedKey(plugin, "currency_owner");
        this.registeredRecipeKeys = new HashSet<>();
    }
    
    /**
     * Create a physical currency item
     */
    public ItemStack createPhysicalCurrency(String currencyName, double amount, String ownerName) {
        // Passes no material override, so the material comes from configuration.
        return createPhysicalCurrency(currencyName, amount, ownerName, null);
    }

    /**
     * Reads physical-item.material and falls back to PAPER when the currency section, the
     * physical-item section or the key is missing, and also when the name is not a Material
     * constant; for example "gold_nugget" is upper-cased to GOLD_NUGGET before the lookup.
     */
    public Material getPhysicalItemMaterial(String currencyName) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection section = currencySection != null
                ? currencySection.getConfigurationSection("physical-item")
                : null;

        String materialName = section != null ? section.getString("material", "PAPER") : "PAPER";
        try {
            return Material.valueOf(materialName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Material.PAPER;
        }
    }

    /**
     * Returns null for an unknown currency. A non-null materialOverride replaces the configured
     * material, while the name, lore and options still come from the physical-item section.
     */
    public ItemStack createPhysicalCurrency(String currencyName, double amount, String ownerName, Material materialOverride) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null) {
            return null;
        }
        
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection section = currencySection != null
                ? currencySection.getConfigurationSection("physical-item")
                : null;
        
        Material material = getPhysicalItemMaterial(currencyName);
        if (materialOverride != null) {
            material = materialOverride;
        }
        ItemStack item = new ItemStack(material);
        
        // With symbol "$" and display name "Coins", this gives the currency color followed by "$
        // Coins".
        String defaultName = currency.getColor() + currency.getSymbol() + " " + currency.getDisplayName();
        String nameTemplate = section != null ? section.getString("name", defaultName) : defaultName;
        List<String> loreTemplate = section != null ? section.getStringList("lore") : List.of();

        // Fallback lore when none is configured: one line with symbol, display name and the amount
        // from formatAmount, plus an owner line from the message file when owner display is
        // enabled.
        if (loreTemplate == null || loreTemplate.isEmpty()) {
            loreTemplate = new ArrayList<>();
            String fallbackFormatted = formatAmount(amount, currency);
            loreTemplate.add("<gray>" + currency.getSymbol() + " " + currency.getDisplayName() + "<dark_gray>: <white>" + fallbackFormatted);
            if (isOwnerEnabled(currencyName)) {
                loreTemplate.add(plugin.getMessageUtil().getMessage("currency.owner-label").replace("{owner}", ownerName));
            }
        }

        // Map.of rejects null values, so ownerName and each currency string must be non-null here.
        // "amount" is the raw double text (5 becomes "5.0"), while "formatted_amount" uses the
        // currency's own formatting.
        Map<String, String> placeholders = Map.of(
            "currency_name", currency.getName(),
            "currency_display", currency.getDisplayName(),
            "currency_symbol", currency.getSymbol(),
            "amount", String.valueOf(amount),
            "formatted_amount", currency.format(amount),
            "owner", ownerName
        );
        
        // Meta is absent for types that carry none, such as air; in that case the plain item is
        // returned with no tags.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(plugin.getMessageUtil().deserialize(applyPlaceholders(nameTemplate, placeholders)));
            List<Component> loreComponents = new ArrayList<>();
            for (String line : loreTemplate) {
                // Owner lines are dropped before substitution, so a configured {owner} line
                // vanishes entirely when owner display is off.
                if (!isOwnerEnabled(currencyName) && line.contains("{owner}")) {
                    continue;
                }

                // Legacy deposit hints are blanked here and blank results are dropped, so the hint
                // appears only once, through appendDepositInstruction.
                String rendered = applyPlaceholders(normalizeLegacyLoreLine(line, currencyName), placeholders);
                if (rendered.isBlank()) {
                    continue;
                }
                loreComponents.add(plugin.getMessageUtil().deserialize(rendered));
            }

            // Runs after the configured lore, so the deposit hint is always the last line,
            // preceded by a gray spacer when other lore exists.
            appendDepositInstruction(loreComponents, currencyName);

            meta.lore(loreComponents);

            if (section != null) {
                // -1 means unset; only non-negative model data is applied.
                int customModelData = section.getInt("custom-model-data", -1);
                if (customModelData >= 0) {
                    meta.setCustomModelData(customModelData);
                }
                meta.setUnbreakable(section.getBoolean("unbreakable", false));
                if (section.getBoolean("glow", false)) {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            }
            
            // Store currency data in NBT
            meta.getPersistentDataContainer().set(currencyKey, PersistentDataType.STRING, currencyName.toLowerCase());
            // The stored amount is the value of one item, not of the stack;
            // createPhysicalCurrencyStacks relies on this when it clones one template into several
            // stacks. The name is stored lowercase, and getCurrencyType maps it back to the
            // canonical name.
            meta.getPersistentDataContainer().set(amountKey, PersistentDataType.DOUBLE, amount);
            if (isOwnerEnabled(currencyName)) {
                meta.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, ownerName);
            } else {
                meta.getPersistentDataContainer().remove(ownerKey);
            }
            
            // Bukkit's getItemMeta hands out a copy, so none of the changes above reach the item
            // until the meta is written back.
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * Rebuilds a tagged item for a new owner, keeping its currency, per-item amount and stack
     * size. Untagged items, and items whose currency no longer exists, come back as the same
     * instance, unchanged.
     */
    public ItemStack createOwnedPhysicalCurrencyFromTemplate(ItemStack templateItem, String ownerName) {
        if (!isPhysicalCurrency(templateItem)) {
            return templateItem;
        }

        String currencyName = getCurrencyType(templateItem);
        double amount = getCurrencyAmount(templateItem);
        ItemStack updated = createPhysicalCurrency(currencyName, amount, ownerName);
        if (updated == null) {
            return templateItem;
        }

        updated.setAmount(templateItem.getAmount());
        return updated;
    }
    
    /**
     * Overload that uses a placeholder owner name
     */
    public ItemStack createPhysicalCurrency(String currencyName, double amount) {
        // "Unknown" fills any {owner} placeholder and, when owner display is enabled, the owner
        // tag.
        return createPhysicalCurrency(currencyName, amount, "Unknown", null);
    }
    
    /**
     * Check if an item is a physical currency
     */
    public boolean isPhysicalCurrency(ItemStack item) {
        // Both tags must be present with the right types; an item with only one tag, or with the
        // amount stored as another type, is not currency.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(currencyKey, PersistentDataType.STRING) &&
               meta.getPersistentDataContainer().has(amountKey, PersistentDataType.DOUBLE);
    }
    
    /**
     * Get currency type from physical currency item
     */
    public String getCurrencyType(ItemStack item) {
        if (!isPhysicalCurrency(item)) {
            return null;
        }
        
        ItemMeta meta = item.getItemMeta();
        String stored = meta.getPersistentDataContainer().get(currencyKey, PersistentDataType.STRING);
        // Restores the configured casing of the lowercase stored name, and falls back to the
        // stored string when the currency is no longer known.
        String canonical = plugin.getCurrencyManager().getCanonicalCurrencyName(stored);
        return canonical != null ? canonical : stored;
    }
    
    /**
     * Get currency amount from physical currency item
     */
    public double getCurrencyAmount(ItemStack item) {
        if (!isPhysicalCurrency(item)) {
            return 0.0;
        }
        
        ItemMeta meta = item.getItemMeta();
        Double amount = meta.getPersistentDataContainer().get(amountKey, PersistentDataType.DOUBLE);
        return amount != null ? amount : 0.0;
    }

    public String getCurrencyOwner(ItemStack item) {
        if (!isPhysicalCurrency(item)) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String owner = meta.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        // A blank owner counts as absent, and so do items created while owner display was off,
        // since they carry no owner tag.
        return owner != null && !owner.isBlank() ? owner : null;
    }

    public boolean isDepositCurrency(ItemStack item) {
        // getNaturalCurrencyType itself rejects tagged items, so at most one of the two checks can
        // match.
        return isPhysicalCurrency(item) || getNaturalCurrencyType(item) != null;
    }

    public String getDepositCurrencyType(ItemStack item) {
        // Tagged items take priority; the natural lookup is reached only for untagged items.
        String physicalType = getCurrencyType(item);
        if (physicalType != null) {
            return physicalType;
        }
        return getNaturalCurrencyType(item);
    }

    public double getDepositCurrencyAmount(ItemStack item) {
        double physicalAmount = getCurrencyAmount(item);
        // A tagged item whose stored amount is zero or negative falls through to the natural
        // value, which is 0 for any tagged item.
        if (physicalAmount > 0.0) {
            return physicalAmount;
        }
        return getNaturalCurrencyValue(item);
    }

    /**
     * Scans currencies in getAllCurrencies order and returns the first one whose natural source is
     * enabled and gives the item's material a positive value. An item with a name, lore, model
     * data, the unbreakable flag, enchantments or any persistent data is skipped for a currency
     * unless that currency sets match-any-meta.
     */
    public String getNaturalCurrencyType(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || isPhysicalCurrency(item)) {
            return null;
        }

        for (Currency currency : plugin.getCurrencyManager().getAllCurrencies()) {
            ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currency.getName());
            ConfigurationSection section = currencySection != null
                    ? currencySection.getConfigurationSection("physical-item.natural-source")
                    : null;
            if (section == null || !section.getBoolean("enabled", false)) {
                continue;
            }

            double value = resolveNaturalMaterialValue(currency.getName(), item, section);
            if (value <= 0.0) {
                continue;
            }

            boolean matchAnyMeta = section.getBoolean("match-any-meta", false);
            if (!matchAnyMeta && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && (meta.hasDisplayName() || meta.hasLore() || meta.hasCustomModelData() || meta.isUnbreakable()
                        || !meta.getEnchants().isEmpty() || !meta.getPersistentDataContainer().isEmpty())) {
                    continue;
                }
            }

            return currency.getName();
        }

        return null;
    }

    /**
     * Resolves the per-item value again for the matched currency. With decimals disabled it is
     * floored but kept at least 1, so 2.7 gives 2 and 0.4 gives 1. The result is for one item, not
     * for the whole stack.
     */
    public double getNaturalCurrencyValue(ItemStack item) {
        String currencyName = getNaturalCurrencyType(item);
        if (currencyName == null) {
            return 0.0;
        }

        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection section = currencySection != null
                ? currencySection.getConfigurationSection("physical-item.natural-source")
                : null;
        if (section == null) {
            return 0.0;
        }

        double value = resolveNaturalMaterialValue(currencyName, item, section);
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency != null && !currency.isDecimalsEnabled()) {
            value = Math.max(1.0D, Math.floor(value));
        }
        return Math.max(0.0D, value);
    }

    /**
     * value-per-item defaults to 1.0. With decimals disabled it is floored with a minimum of 1
     * (0.5 gives 1, 12.9 gives 12). The final floor of 0.0000001 keeps the divisor used in
     * canRepresentAmountAsItems and getRequiredItemCount above zero.
     */
    public double getPhysicalItemValue(String currencyName) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection section = currencySection != null
                ? currencySection.getConfigurationSection("physical-item")
                : null;
        double value = section != null ? section.getDouble("value-per-item", 1.0) : 1.0;
        if (currency != null && !currency.isDecimalsEnabled()) {
            value = Math.max(1.0, Math.floor(value));
        }
        return Math.max(0.0000001D, value);
    }

    /**
     * Checks the flat owner-enabled key first, then the nested owner.enabled key, both through the
     * full config path, and then the raw values of the physical-item section. A missing currency
     * path, or no usable value, gives false.
     */
    public boolean isOwnerEnabled(String currencyName) {
        String basePath = plugin.getCurrencyManager().getCurrencyConfigPath(currencyName);
        if (basePath == null) {
            return false;
        }

        String directPath = basePath + ".physical-item.owner-enabled";
        if (plugin.getConfig().contains(directPath)) {
            return plugin.getConfig().getBoolean(directPath, false);
        }

        String nestedPath = basePath + ".physical-item.owner.enabled";
        if (plugin.getConfig().contains(nestedPath)) {
            return plugin.getConfig().getBoolean(nestedPath, false);
        }

        ConfigurationSection physicalSection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        physicalSection = physicalSection != null ? physicalSection.getConfigurationSection("physical-item") : null;
        if (physicalSection != null) {
            Object ownerEnabledRaw = physicalSection.getValues(false).get("owner-enabled");
            if (ownerEnabledRaw instanceof Boolean ownerEnabledFlag) {
                return ownerEnabledFlag;
            }
            if (ownerEnabledRaw instanceof String ownerEnabledText) {
                return Boolean.parseBoolean(ownerEnabledText.trim());
            }

            Object nestedOwnerRaw = physicalSection.getValues(false).get("owner.enabled");
            if (nestedOwnerRaw instanceof Boolean nestedOwnerFlag) {
                return nestedOwnerFlag;
            }
            if (nestedOwnerRaw instanceof String nestedOwnerText) {
                return Boolean.parseBoolean(nestedOwnerText.trim());
            }
        }

        return false;
    }

    /**
     * The total divided by the per-item value must be within 0.000001 of a whole number: with
     * value 5, a total of 15 gives 3 items and is accepted, while 12 gives 2.4 and is rejected. A
     * non-positive total or an unknown currency gives false.
     */
    public boolean canRepresentAmountAsItems(String currencyName, double totalAmount) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null || totalAmount <= 0D) {
            return false;
        }

        double valuePerItem = getPhysicalItemValue(currencyName);
        double units = totalAmount / valuePerItem;
        if (currency.isDecimalsEnabled()) {
            return Math.abs(units - Math.rint(units)) < 0.000001D;
        }

        return Math.abs(units - Math.round(units)) < 0.000001D;
    }

    /**
     * Rounds to the nearest whole count, so callers should check canRepresentAmountAsItems first;
     * for example 15 / 5 gives 3.
     */
    public int getRequiredItemCount(String currencyName, double totalAmount) {
        double valuePerItem = getPhysicalItemValue(currencyName);
        return (int) Math.round(totalAmount / valuePerItem);
    }

    /**
     * Returns an empty list when the total cannot be split exactly or the item cannot be built.
     * Each stack holds clones of one template tagged with the per-item value.
     */
    public List<ItemStack> createPhysicalCurrencyStacks(String currencyName, double totalAmount, String ownerName) {
        if (!canRepresentAmountAsItems(currencyName, totalAmount)) {
            return Collections.emptyList();
        }

        int itemCount = getRequiredItemCount(currencyName, totalAmount);
        if (itemCount <= 0) {
            return Collections.emptyList();
        }

        double valuePerItem = getPhysicalItemValue(currencyName);
        ItemStack template = createPhysicalCurrency(currencyName, valuePerItem, ownerName);
        if (template == null) {
            return Collections.emptyList();
        }

        List<ItemStack> stacks = new ArrayList<>();
        int remaining = itemCount;
        while (remaining > 0) {
            ItemStack stack = template.clone();
            // Caps each stack at the material's maximum stack size: 150 items of a 64-stack
            // material give stacks of 64, 64 and 22.
            int stackAmount = Math.min(template.getMaxStackSize(), remaining);
            stack.setAmount(stackAmount);
            stacks.add(stack);
            remaining -= stackAmount;
        }
        return stacks;
    }

    /**
     * With decimals disabled, the amount is truncated toward zero and grouped, so 1234.9 gives
     * "1,234". Otherwise it keeps two places and drops a trailing ".00", so 1500.0 gives "1,500"
     * and 2.5 gives "2.50". Separators follow the JVM default locale, and these examples assume an
     * English-style locale.
     */
    private String formatAmount(double amount, Currency currency) {
        if (!currency.isDecimalsEnabled()) {
            return String.format("%,d", (long) amount);
        }

        String formatted = String.format("%,.2f", amount);
        if (formatted.endsWith(".00")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        }
        return formatted;
    }
    
    public NamespacedKey getCurrencyKey() {
        return currencyKey;
    }
    
    public NamespacedKey getAmountKey() {
        return amountKey;
    }

    public NamespacedKey getOwnerKey() {
        return ownerKey;
    }

    public void reload() {
        // The old keys are removed before rebuilding from the current config, so recipes for
        // currencies that were removed or disabled since the last registration also disappear.
        unregisterRecipes();
        registerRecipes();
    }

    /**
     * materials may be a section mapping material names to values, or a list of single-entry maps;
     * a positive match there wins. Otherwise the explicitly configured physical-item material is
     * worth the per-item value, and anything else is worth 0.
     */
    private double resolveNaturalMaterialValue(String currencyName, ItemStack item, ConfigurationSection section) {
        if (item == null || section == null) {
            return 0.0D;
        }

        Object rawMaterials = section.get("materials");
        if (rawMaterials instanceof ConfigurationSection materialsSection) {
            Double mapped = getMaterialValueFromSection(materialsSection, item.getType());
            if (mapped != null) {
                return mapped;
            }
        } else if (rawMaterials instanceof List<?> list) {
            Double mapped = getMaterialValueFromList(list, item.getType());
            if (mapped != null) {
                return mapped;
            }
        }

        // Fall back to the base physical-item material, worth the per-item value.
        Material baseMaterial = getConfiguredNaturalMaterial(currencyName);
        if (baseMaterial != null && item.getType() == baseMaterial) {
            return getPhysicalItemValue(currencyName);
        }

        return 0.0D;
    }

    /**
     * Keys are parsed case-insensitively, and the first key that resolves to the material decides.
     * A non-positive value yields null, which sends the caller on to the base-material fallback.
     */
    private Double getMaterialValueFromSection(ConfigurationSection materialsSection, Material material) {
        if (materialsSection == null || material == null) {
            return null;
        }

        for (String key : materialsSection.getKeys(false)) {
            Material parsed = parseMaterial(key);
            if (parsed == material) {
                double value = materialsSection.getDouble(key, 0.0D);
                return value > 0.0D ? value : null;
            }
        }

        return null;
    }

    /**
     * Each entry must be a map such as {DIAMOND: 10}; other entries are skipped. Unlike the
     * section form, a non-positive value for a matching key still lets later entries match.
     */
    private Double getMaterialValueFromList(List<?> list, Material material) {
        if (list == null || material == null) {
            return null;
        }

        for (Object entry : list) {
            if (!(entry instanceof Map<?, ?> map)) {
                continue;
            }
            for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
                String key = mapEntry.getKey() != null ? mapEntry.getKey().toString() : null;
                Material parsed = parseMaterial(key);
                if (parsed != material) {
                    continue;
                }
                Double value = parsePositiveDouble(mapEntry.getValue());
                if (value != null) {
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Accepts numbers or numeric strings, trimmed; zero, negative or unparsable values give null.
     */
    private Double parsePositiveDouble(Object raw) {
        if (raw instanceof Number n) {
            double d = n.doubleValue();
            return d > 0.0D ? d : null;
        }
        if (raw instanceof String s) {
            try {
                double d = Double.parseDouble(s.trim());
                return d > 0.0D ? d : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    public void registerRecipes() {
        // Recipes are skipped only when a license manager exists and denies the feature; with no
        // license manager, registration goes ahead.
        if (plugin.getLicenseManager() != null && !plugin.getLicenseManager().canUseFeature("physical_currency")) {
            plugin.debug("Physical currency crafting recipes skipped: premium feature not licensed");
            return;
        }

        // enabled counts currencies with crafting turned on, and registered counts successes; the
        // gap between them is the recipes that registerRecipe rejected with a warning.
        int registered = 0;
        int enabled = 0;
        for (Currency currency : plugin.getCurrencyManager().getAllCurrencies()) {
            if (isCraftingEnabled(currency)) {
                enabled++;
            }
            if (registerRecipe(currency)) {
                registered++;
            }
        }

        if (enabled > 0) {
            plugin.getLogger().info("Physical currency crafting recipes registered: " + registered);
        } else {
            plugin.debug("Physical currency crafting recipes registered: 0 (no currency recipes enabled)");
        }
    }

    private boolean isCraftingEnabled(Currency currency) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currency.getName());
        ConfigurationSection section = currencySection != null
            ? currencySection.getConfigurationSection("crafting")
            : null;
        return section != null && section.getBoolean("enabled", false);
    }

    /**
     * Requires crafting.enabled, exactly three shape rows and an ingredients section. The result
     * carries the configured value as its per-item amount and "Crafted" as its owner, and its
     * count is clamped to 1–64, so 100 gives 64 and 0 gives 1.
     */
    private boolean registerRecipe(Currency currency) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currency.getName());
        ConfigurationSection section = currencySection != null
                ? currencySection.getConfigurationSection("crafting")
                : null;
        if (section == null || !section.getBoolean("enabled", false)) {
            return false;
        }

        List<String> shape = section.getStringList("shape");
        if (shape == null || shape.size() != 3) {
            plugin.getLogger().warning("Invalid crafting shape for currency " + currency.getName() + ". Expected 3 lines.");
            return false;
        }

        double value = section.getDouble("value", 1.0);
        int amount = Math.max(1, Math.min(64, section.getInt("amount", 1)));
        ItemStack result = createPhysicalCurrency(currency.getName(), value, "Crafted");
        if (result == null) {
            return false;
        }
        result.setAmount(amount);

        // The key comes from the lowercase currency name, so registering again targets the same
        // recipe. Removing it first means addRecipe never meets an existing recipe under that key.
        NamespacedKey key = new NamespacedKey(plugin, "physical_currency_recipe_" + currency.getName().toLowerCase());
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        // The shape must be set before the ingredients, because Bukkit's setIngredient accepts
        // only symbols that appear in the shape.
        recipe.shape(shape.get(0), shape.get(1), shape.get(2));

        ConfigurationSection ingredients = section.getConfigurationSection("ingredients");
        if (ingredients == null) {
            plugin.getLogger().warning("Missing ingredients section for currency " + currency.getName() + " crafting recipe.");
            return false;
        }

        for (String symbol : ingredients.getKeys(false)) {
            // A multi-character key is skipped with a warning and the recipe still registers,
            // whereas an unknown material aborts the whole recipe.
            if (symbol.length() != 1) {
                plugin.getLogger().warning("Invalid ingredient key '" + symbol + "' for currency " + currency.getName());
                continue;
            }

            String materialName = ingredients.getString(symbol, "");
            try {
                Material ingredient = Material.valueOf(materialName.toUpperCase());
                recipe.setIngredient(symbol.charAt(0), ingredient);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid ingredient material '" + materialName + "' for currency " + currency.getName());
                return false;
            }
        }

        plugin.getServer().removeRecipe(key);
        plugin.getServer().addRecipe(recipe);
        // Recorded only after a successful add, so unregisterRecipes never removes a key this
        // manager did not register.
        registeredRecipeKeys.add(key);
        plugin.debug("Registered physical currency crafting recipe for " + currency.getName());
        return true;
    }

    /**
     * Touches only the recorded keys, leaving other recipes alone; clearing the set keeps it in
     * step with the server.
     */
    private void unregisterRecipes() {
        for (NamespacedKey key : registeredRecipeKeys) {
            plugin.getServer().removeRecipe(key);
        }
        registeredRecipeKeys.clear();
    }

    /**
     * Replaces every {key} occurrence with its value, one entry at a time.
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        String out = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return out;
    }

    /**
     * Trims only for the comparison: the four legacy deposit hints match case-insensitively and
     * become "", and any other line is returned exactly as given.
     */
    private String normalizeLegacyLoreLine(String line, String currencyName) {
        if (line == null) {
            return "";
        }

        String normalized = line.trim();
        if (normalized.equalsIgnoreCase("<yellow>Right click to deposit")
            || normalized.equalsIgnoreCase("Right click to deposit")
            || normalized.equalsIgnoreCase("<yellow>Shift + Right-Click to deposit")
            || normalized.equalsIgnoreCase("Shift + Right-Click to deposit")) {
        return "";
        }

        return line;
    }

    /**
     * deposit-enabled, deposit-action.enabled and require-sneak all default to true, and click
     * defaults to RIGHT, with any value other than LEFT treated as right. A missing physical-item
     * section yields "", which suppresses the hint.
     */
    public String getDepositInstruction(String currencyName) {
        ConfigurationSection physicalSection = getPhysicalItemSection(currencyName);
        if (physicalSection == null || !physicalSection.getBoolean("deposit-enabled", true)) {
            return "";
        }

        ConfigurationSection actionSection = physicalSection.getConfigurationSection("deposit-action");
        if (actionSection != null && !actionSection.getBoolean("enabled", true)) {
            return "";
        }

        boolean requireSneak = actionSection == null || actionSection.getBoolean("require-sneak", true);
        String clickType = actionSection != null ? actionSection.getString("click", "RIGHT") : "RIGHT";
        String normalizedClick = clickType == null ? "RIGHT" : clickType.trim().toUpperCase(Locale.ROOT);
        String clickLabel = switch (normalizedClick) {
            case "LEFT" -> "Left-Click";
            default -> "Right-Click";
        };
        String key;
        if ("LEFT".equals(normalizedClick)) {
            key = requireSneak ? "currency.deposit-instruction-left-sneak" : "currency.deposit-instruction-left";
        } else {
            key = requireSneak ? "currency.deposit-instruction-right-sneak" : "currency.deposit-instruction-right";
        }

        String translated = plugin.getMessageUtil().getMessage(key);
        // A message counts as missing when it is null, blank or equal to its own key; then the
        // built-in text is used, for example "<yellow>Sneak + Right-Click to deposit".
        if (translated != null && !translated.isBlank() && !translated.equals(key)) {
            return translated;
        }

        return requireSneak
            ? "<yellow>Sneak + " + clickLabel + " to deposit"
            : "<yellow>" + clickLabel + " to deposit";
    }

    /**
     * Unlike getPhysicalItemMaterial there is no PAPER default: an unset or unknown name gives
     * null, so only an explicitly configured material acts as natural currency.
     */
    private Material getConfiguredNaturalMaterial(String currencyName) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection physicalSection = currencySection != null
            ? currencySection.getConfigurationSection("physical-item")
            : null;
        String materialName = physicalSection != null ? physicalSection.getString("material", "") : "";
        if (materialName == null || materialName.isBlank()) {
            return null;
        }
        try {
            return Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts either a section, whose keys are material names, or a string list. Unknown names are
     * dropped and configured order is kept. When the section form is present it is returned even
     * if it ends up empty.
     */
    public Set<Material> getCompactMaterials(String currencyName) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        if (currencySection == null) {
            return Set.of();
        }

        Set<Material> result = new LinkedHashSet<>();
        ConfigurationSection compactSection = currencySection.getConfigurationSection("physical-item.compact-materials");
        if (compactSection != null) {
            for (String materialName : compactSection.getKeys(false)) {
                Material material = parseMaterial(materialName);
                if (material != null) {
                    result.add(material);
                }
            }
            return result;
        }

        List<String> configured = currencySection.getStringList("physical-item.compact-materials");
        if (configured == null || configured.isEmpty()) {
            return Set.of();
        }

        for (String materialName : configured) {
            Material material = parseMaterial(materialName);
            if (material != null) {
                result.add(material);
            }
        }
        return result;
    }

    /**
     * Only the section form carries values, so the list form or a missing entry gives 0; the
     * configured value is returned without a positivity check.
     */
    public double getCompactMaterialValue(String currencyName, Material material) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection compactSection = currencySection != null
                ? currencySection.getConfigurationSection("physical-item.compact-materials")
                : null;
        if (compactSection == null || material == null) {
            return 0D;
        }

        for (String key : compactSection.getKeys(false)) {
            Material configured = parseMaterial(key);
            if (configured == material) {
                return compactSection.getDouble(key, 0.0D);
            }
        }
        return 0D;
    }

    private ConfigurationSection getPhysicalItemSection(String currencyName) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        return currencySection != null ? currencySection.getConfigurationSection("physical-item") : null;
    }

    private void appendDepositInstruction(List<Component> loreComponents, String currencyName) {
        String depositInstruction = getDepositInstruction(currencyName);
        // A blank instruction means deposit is disabled, and no spacer or hint is added.
        if (depositInstruction.isBlank()) {
            return;
        }

        if (!loreComponents.isEmpty()) {
            loreComponents.add(plugin.getMessageUtil().deserialize("<gray>"));
        }
        loreComponents.add(plugin.getMessageUtil().deserialize(depositInstruction));
    }

    /**
     * Null, blank or unknown names give null; the name is trimmed and upper-cased with the root
     * locale before the lookup.
     */
    private Material parseMaterial(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return null;
        }
        try {
            return Material.valueOf(materialName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
