/*
 * Adds price lines to the end of an item's lore, taking sell prices from the price manager and buy
 * prices from the shop manager, and renders them from a configurable template through the plugin's
 * message utility. reloadSettings caches every option under the item-price-lore section. apply
 * decides for each stack whether to write, rewrite or strip the price lines, and refreshInventory
 * runs apply over every slot. Two persistent-data entries on the item record how many trailing
 * lines were appended and which lore version produced them, so later calls can remove exactly
 * those lines or skip items that are already current. Callers read the shouldUpdateOn flags to
 * decide when to call apply or refreshInventory.
 */
package relish.economy.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;
import relish.economy.util.ValidationUtil;

public class ItemPriceLoreService {
    private static final String CONFIG_ROOT = "item-price-lore.";

    private final RelishEconomy plugin;
    /**
     * Holds the lore-version stamp written onto each rendered item; apply skips an item whose
     * stamp equals loreVersion, so raising lore-version in config is what forces already stamped
     * items to be re-rendered.
     */
    private final NamespacedKey loreVersionKey;
    /**
     * Holds how many trailing lore lines this service appended, so they can be removed before
     * rewriting or stripping without touching lore above them.
     */
    private final NamespacedKey loreLineCountKey;

    private boolean enabled;
    private boolean showSellPrice;
    private boolean showBuyPrice;
    private boolean showUnpriced;
    private boolean skipCustomMeta;
    private boolean updateOnPickup;
    private boolean updateOnCraft;
    private boolean updateOnInventoryOpen;
    private boolean updateOnJoin;
    private int loreVersion;
    private String notAvailableText;
    /**
     * Template lines may use {sell_price}, {buy_price}, {currency} and {item_name}.
     */
    private List<String> loreTemplate;

    public ItemPriceLoreService(RelishEconomy plugin) {
        this.plugin = plugin;
        this.loreVersionKey = new NamespacedKey(plugin, "price_lore_version");
        this.loreLineCountKey = new NamespacedKey(plugin, "price_lore_lines");
        // Settings must be loaded before the first apply call, since every field below starts
        // unset.
        reloadSettings();
    }

    public void reloadSettings() {
        this.enabled = plugin.getConfig().getBoolean(CONFIG_ROOT + "enabled", false);
        this.showSellPrice = plugin.getConfig().getBoolean(CONFIG_ROOT + "show-sell-price", true);
        this.showBuyPrice = plugin.getConfig().getBoolean(CONFIG_ROOT + "show-buy-price", true);
        this.showUnpriced = plugin.getConfig().getBoolean(CONFIG_ROOT + "show-unpriced", false);
        this.skipCustomMeta = plugin.getConfig().getBoolean(CONFIG_ROOT + "skip-custom-meta", true);
        this.updateOnPickup = plugin.getConfig().getBoolean(CONFIG_ROOT + "update-on-pickup", true);
        this.updateOnCraft = plugin.getConfig().getBoolean(CONFIG_ROOT + "update-on-craft", true);
        this.updateOnInventoryOpen = plugin.getConfig().getBoolean(CONFIG_ROOT + "update-on-inventory-open", false);
        this.updateOnJoin = plugin.getConfig().getBoolean(CONFIG_ROOT + "update-on-join", false);
        this.loreVersion = plugin.getConfig().getInt(CONFIG_ROOT + "lore-version", 1);
        this.notAvailableText = plugin.getConfig().getString(CONFIG_ROOT + "not-available-text", "—");

        // An empty or missing list falls back to the built-in template; its leading empty line is
        // dropped as blank during rendering, so the default adds at most two lines.
        List<String> template = plugin.getConfig().getStringList(CONFIG_ROOT + "lore");
        if (template != null && !template.isEmpty()) {
            this.loreTemplate = Collections.unmodifiableList(new ArrayList<>(template));
        } else {
            this.loreTemplate = List.of(
                    "",
                    "<dark_gray>┃ <gray>Sell: <green>{sell_price} <dark_gray>({currency})",
                    "<dark_gray>┃ <gray>Buy: <gold>{buy_price} <dark_gray>({currency})"
            );
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean shouldUpdateOnPickup() {
        return updateOnPickup;
    }

    public boolean shouldUpdateOnCraft() {
        return updateOnCraft;
    }

    public boolean shouldUpdateOnInventoryOpen() {
        return updateOnInventoryOpen;
    }

    public boolean shouldUpdateOnJoin() {
        return updateOnJoin;
    }

    /**
     * Returns the same instance when nothing changes and a modified clone otherwise;
     * refreshInventory depends on that identity to tell the two apart.
     */
    public ItemStack apply(ItemStack item) {
        if (!enabled || item == null || item.getType().isAir()) {
            return item;
        }

        ItemMeta existingMeta = item.getItemMeta();
        if (existingMeta != null) {
            // The version check runs before any price lookup, so a stamped item keeps its old
            // prices after a price change until lore-version is raised.
            Integer appliedVersion = existingMeta.getPersistentDataContainer().get(loreVersionKey, PersistentDataType.INTEGER);
            if (appliedVersion != null && appliedVersion == loreVersion) {
                return item;
            }
        }

        if (plugin.getPhysicalCurrencyManager().isPhysicalCurrency(item)) {
            return item;
        }
        // Display name, enchantments or custom model data leave the item alone, including any
        // price lines it already carries.
        if (skipCustomMeta && hasProtectedMeta(existingMeta)) {
            return item;
        }

        Material material = item.getType();
        double sellPrice = plugin.getPriceManager().getPrice(material);
        // isSellable also rejects blocked materials, so a blocked item with a configured price of
        // 2.0 still counts as not sellable here.
        boolean sellable = sellPrice > 0 && plugin.getPriceManager().isSellable(material);
        double buyPrice = plugin.getShopManager().getBuyPrice(material);
        boolean buyable = buyPrice > 0 && plugin.getShopManager().isAvailableInShop(material);

        if (!sellable && !buyable) {
            if (showUnpriced) {
                // Passing 0.0 makes formatAmount print notAvailableText, and the show flags here
                // follow the config alone rather than availability.
                return applyLoreLines(item, material, 0.0, 0.0, showSellPrice, showBuyPrice);
            }
            return stripPriceLore(item, existingMeta);
        }

        boolean showSell = showSellPrice && sellable;
        boolean showBuy = showBuyPrice && buyable;
        // Reached when the only available price is hidden by config, so old price lines are
        // removed instead of left stale.
        if (!showSell && !showBuy) {
            return stripPriceLore(item, existingMeta);
        }

        return applyLoreLines(item, material, sellPrice, buyPrice, showSell, showBuy);
    }

    public void refreshInventory(Inventory inventory) {
        if (!enabled || inventory == null) {
            return;
        }

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            ItemStack updated = apply(stack);
            // Only stacks that apply actually replaced are written back, which avoids resetting
            // unchanged slots.
            if (updated != stack) {
                inventory.setItem(slot, updated);
            }
        }
    }

    private ItemStack applyLoreLines(ItemStack item, Material material, double sellPrice, double buyPrice,
                                     boolean showSell, boolean showBuy) {
        // Works on a clone so the caller's stack is never mutated; without meta there is nothing
        // to write, so the original is returned.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return item;
        }

        int previousLines = meta.getPersistentDataContainer().getOrDefault(loreLineCountKey, PersistentDataType.INTEGER, 0);
        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        // Removes the recorded number of lines from the end, for example 2 recorded lines on a
        // 5-line lore leave 3; the loop stops early if the lore is shorter than recorded.
        for (int i = 0; i < previousLines && !lore.isEmpty(); i++) {
            lore.remove(lore.size() - 1);
        }

        String currencyName = plugin.getPriceManager().getItemCurrency(material);
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        // Falls back to the raw currency name when the currency manager has no entry for it.
        String currencyLabel = currency != null ? currency.getDisplayName() : currencyName;
        Map<String, String> placeholders = new HashMap<>(4);
        placeholders.put("sell_price", showSell ? formatAmount(sellPrice, currency) : "");
        placeholders.put("buy_price", showBuy ? formatAmount(buyPrice, currency) : "");
        placeholders.put("currency", currencyLabel);
        placeholders.put("item_name", ValidationUtil.formatMaterialName(material));

        int added = 0;
        for (String rawLine : loreTemplate) {
            if (rawLine == null) {
                continue;
            }
            // A line that mentions a hidden price is dropped entirely rather than rendered with an
            // empty value.
            if (!showSell && rawLine.contains("{sell_price}")) {
                continue;
            }
            if (!showBuy && rawLine.contains("{buy_price}")) {
                continue;
            }

            String line = applyPlaceholders(rawLine, placeholders);
            // Blank lines after substitution are never added, so added counts only rendered lines
            // and the later strip removes exactly those.
            if (line.isBlank()) {
                continue;
            }

            lore.add(plugin.getMessageUtil().deserialize(line));
            added++;
        }

        // An empty list is stored as null so the item ends with no lore at all instead of an empty
        // one.
        meta.lore(lore.isEmpty() ? null : lore);
        if (added > 0) {
            meta.getPersistentDataContainer().set(loreLineCountKey, PersistentDataType.INTEGER, added);
            meta.getPersistentDataContainer().set(loreVersionKey, PersistentDataType.INTEGER, loreVersion);
        } else {
            // With nothing rendered the item is left unstamped, so the next apply call processes
            // it again.
            meta.getPersistentDataContainer().remove(loreLineCountKey);
            meta.getPersistentDataContainer().remove(loreVersionKey);
        }
        copy.setItemMeta(meta);
        return copy;
    }

    private ItemStack stripPriceLore(ItemStack item, ItemMeta existingMeta) {
        if (existingMeta == null) {
            return item;
        }

        int previousLines = existingMeta.getPersistentDataContainer().getOrDefault(loreLineCountKey, PersistentDataType.INTEGER, 0);
        // Without a recorded count nothing was appended here, so the original stack is returned
        // untouched.
        if (previousLines <= 0) {
            return item;
        }

        ItemStack copy = item.clone();
        ItemMeta copyMeta = copy.getItemMeta();
        if (copyMeta == null) {
            return item;
        }

        List<Component> lore = copyMeta.lore() != null ? new ArrayList<>(copyMeta.lore()) : new ArrayList<>();
        for (int i = 0; i < previousLines && !lore.isEmpty(); i++) {
            lore.remove(lore.size() - 1);
        }
        copyMeta.lore(lore.isEmpty() ? null : lore);
        copyMeta.getPersistentDataContainer().remove(loreLineCountKey);
        copyMeta.getPersistentDataContainer().remove(loreVersionKey);
        copy.setItemMeta(copyMeta);
        return copy;
    }

    private boolean hasProtectedMeta(ItemMeta meta) {
        if (meta == null) {
            return false;
        }
        return meta.hasDisplayName()
                || meta.hasEnchants()
                || meta.hasCustomModelData();
    }

    /**
     * Non-positive amounts print notAvailableText; positive ones lose a trailing ".00", so 12.00
     * becomes "12" while 12.50 stays "12.50".
     */
    private String formatAmount(double amount, Currency currency) {
        if (amount <= 0) {
            return notAvailableText;
        }
        String formatted = currency != null
                ? currency.format(amount)
                : String.format(Locale.US, "%.2f", amount);
        if (formatted.endsWith(".00")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        }
        return formatted;
    }

    /**
     * Replaces every occurrence of each {key} in turn; a null value is replaced with an empty
     * string.
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            result = result.replace("{" + entry.getKey() + "}", value);
        }
        return result;
    }
}
