/*
 * Turns clicks in the shop menus into navigation calls on ShopGUI, and turns clicks on item slots
 * in a category or search view into an opened purchase screen. Every click that lands in a shop's
 * top inventory is cancelled. Clicks in the player's own inventory go through unless they are
 * shift or double clicks. The per-player category, page and search query are read from ShopGUI,
 * which uses them to choose the page to open; closing a shop inventory hands the player to
 * ShopGUI.handleClose. resolveTarget reads the entry type and id strings stored on a display item
 * and falls back to the item's own material to find a price, a currency and a stack to sell.
 */
package relish.economy.listener;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.gui.ShopGUI;
import relish.economy.gui.ShopPurchaseGUI;
import relish.economy.manager.CustomShopItem;
import relish.economy.util.ValidationUtil;

/**
 * Handles all shop GUI interactions
 */
public class ShopGUIListener implements Listener {
    private final RelishEconomy plugin;
    private final ShopGUI shopGUI;
    /**
     * Built from ShopGUI's key-name constants under this plugin's namespace; resolveTarget reads
     * the entry type and entry id strings stored under these two keys.
     */
    private final NamespacedKey entryTypeKey;
    private final NamespacedKey entryIdKey;

    public ShopGUIListener(RelishEconomy plugin, ShopGUI shopGUI) {
        this.plugin = plugin;
        this.shopGUI = shopGUI;
        this.entryTypeKey = new NamespacedKey(plugin, ShopGUI.SHOP_ENTRY_TYPE_KEY);
        this.entryIdKey = new NamespacedKey(plugin, ShopGUI.SHOP_ENTRY_ID_KEY);
    }

    /**
     * Checks run in a fixed order and each match returns at once, so a slot that is a navigation
     * button is never treated as a category or shop item.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        // For a click event this is the view's top inventory, so a click in the player's own
        // inventory still counts as being in a shop view.
        Inventory inv = event.getInventory();

        // Check if this is a shop GUI inventory
        if (!shopGUI.isShopInventory(inv)) {
            return;
        }

        // Prevent taking items out of GUI or moving items within GUI
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            // Click was in player's inventory, allow it unless it moves items into or out of the shop
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                // A shift click moves a stack into the other inventory and a double click gathers
                // matching items from both, so either one could move items into or out of the
                // shop.
                event.setCancelled(true);
            }
            return;
        }

        // Cancel the event to prevent item manipulation
        event.setCancelled(true);

        // Check feature access
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "shop")) {
            // A player without access to the shop feature loses the menu entirely, not just this
            // click.
            player.closeInventory();
            return;
        }

        // The click is known to be in the top inventory, so the raw slot is also the top-inventory
        // index that the button checks compare against.
        int slot = event.getRawSlot();
        ItemStack clickedItem = event.getCurrentItem();

        // Empty slots do nothing, so a button that is not drawn in the current view cannot be
        // triggered.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // Handle navigation buttons first (before category check)
        if (shopGUI.isSellNavButton(slot)) {
            plugin.getSellGUI().openSellMenu(player);
            return;
        }
        if (shopGUI.isSearchButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            // Close GUI and prompt for search
            player.closeInventory();
            // The search prompt is sent one tick later, after the inventory has been closed; the
            // clickable text puts "/re shop search " into the player's chat box for them to
            // finish.
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                plugin.getMessageUtil().send(player, "shop.search.header");
                plugin.getMessageUtil().send(player, "shop.search.title");
                plugin.getMessageUtil().send(player, "shop.search.header");
                player.sendMessage(
                        net.kyori.adventure.text.Component.text("")
                                .append(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("shop.search.click-to-search")))
                                .append(net.kyori.adventure.text.Component.text("/re shop search ", net.kyori.adventure.text.format.NamedTextColor.GOLD)
                                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/re shop search ")))
                );
                player.sendMessage(plugin.getMessageUtil().deserialize(""));
                plugin.getMessageUtil().send(player, "shop.search.examples");
                plugin.getMessageUtil().send(player, "shop.search.footer");
            }, 1L);
            return;
        }
        if (shopGUI.isSortButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            // A right click steps backward through the sort modes, and every other click type
            // steps forward.
            boolean forward = event.getClick() != org.bukkit.event.inventory.ClickType.RIGHT;
            shopGUI.cycleSortMode(player, forward);
            return;
        }

        // Handle close button
        if (shopGUI.isCloseButton(slot)) {
            player.closeInventory();
            return;
        }

        // Handle favorites button
        if (shopGUI.isFavoritesButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            shopGUI.openCategory(player, "__favorites__");
            return;
        }

        if (shopGUI.isBackButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            // Back opens the main-menu page that ShopGUI remembered for this player, without the
            // sound of a fresh open.
            int previousPage = shopGUI.getPreviousMainMenuPage(player);
            shopGUI.openMainMenuSilent(player, previousPage);
            return;
        }

        // Handle previous page button
        if (shopGUI.isPreviousPageButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            String currentCategory = shopGUI.getCurrentCategory(player);
            int currentPage = shopGUI.getCurrentPage(player);
            // Going back needs page 2 or higher (category "ores" on page 3 opens page 2); on page
            // 1 nothing opens, but the click sound has already played. Search mode is only checked
            // when a category is set.
            if (currentCategory != null && currentPage > 1) {
                if (shopGUI.isInSearchMode(player)) {
                    String searchQuery = shopGUI.getCurrentSearchQuery(player);
                    if (searchQuery != null) {
                        shopGUI.openSearchSilent(player, searchQuery, currentPage - 1);
                    }
                } else {
                    shopGUI.openCategorySilent(player, currentCategory, currentPage - 1);
                }
            } else if (currentCategory == null && currentPage > 1) {
                shopGUI.openMainMenuSilent(player, currentPage - 1);
            }
            return;
        }

        // Handle next page button
        if (shopGUI.isNextPageButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            String currentCategory = shopGUI.getCurrentCategory(player);
            int currentPage = shopGUI.getCurrentPage(player);
            // Next always asks for currentPage + 1 (page 2 opens page 3) and is routed the same
            // way as previous page: search results, then category, then main menu.
            if (currentCategory != null) {
                if (shopGUI.isInSearchMode(player)) {
                    String searchQuery = shopGUI.getCurrentSearchQuery(player);
                    if (searchQuery != null) {
                        shopGUI.openSearchSilent(player, searchQuery, currentPage + 1);
                    }
                } else {
                    shopGUI.openCategorySilent(player, currentCategory, currentPage + 1);
                }
            } else if (currentCategory == null) {
                shopGUI.openMainMenuSilent(player, currentPage + 1);
            }
            return;
        }

        // The balance display is read-only, so clicks on it are swallowed.
        if (shopGUI.isBalanceDisplay(slot)) {
            return;
        }

        // Handle category item click (only in main menu)
        String currentCategory = shopGUI.getCurrentCategory(player);
        // Category icons only open something in the main menu, which is when no category is set; a
        // slot that maps to no category does nothing.
        if (currentCategory == null && shopGUI.isCategoryItem(slot)) {
            // Open category
            String category = shopGUI.getCategoryFromSlot(slot, inv);
            if (category != null) {
                shopGUI.openCategory(player, category);
            }
            return;
        }

        // Ignore clicks on glass pane borders
        if (isGlassPane(clickedItem)) {
            // Blank-named border panes are filtered out before the shop item check, so a pane
            // sitting in an item slot is never priced.
            event.setCancelled(true);
            return;
        }

        // Open the purchase menu for a shop item (in category view)
        if (currentCategory != null && shopGUI.isShopItem(slot)) {
            // An item that cannot be resolved, or whose buy price is zero or less, gives an error
            // sound and the unavailable message instead of a purchase screen.
            ShopPurchaseTarget resolvedTarget = resolveTarget(clickedItem);
            if (resolvedTarget == null || resolvedTarget.buyPrice <= 0) {
                plugin.getGUIConfigManager().playSound(player, "gui", "error");
                plugin.getMessageUtil().send(player, "shop.purchase.unavailable");
                return;
            }

            // The search query goes into the navigation context along with the category and page,
            // and is null when the player is not searching.
            String searchQuery = shopGUI.isInSearchMode(player) ? shopGUI.getCurrentSearchQuery(player) : null;
            // Custom and spawner entries keep their lowercased log name as the id (custom item
            // "Ruby" becomes "custom:ruby"); plain materials use the lowercased material name
            // (DIAMOND becomes "diamond").
            String entryId = resolvedTarget.logName.toLowerCase().startsWith("custom:")
                    || plugin.getSmartSpawnerHook().isSpawnerEntry(resolvedTarget.logName)
                    ? resolvedTarget.logName.toLowerCase()
                    : resolvedTarget.item.getType().name().toLowerCase();
            // The purchase screen receives a clone of the resolved item, so its stack is separate
            // from the one held in the target.
            plugin.getShopPurchaseGUI().open(
                    player,
                    new ShopPurchaseGUI.PurchaseTarget(
                            entryId,
                            resolvedTarget.item.clone(),
                            resolvedTarget.buyPrice,
                            resolvedTarget.currency,
                            resolvedTarget.displayName,
                            resolvedTarget.logName,
                            resolvedTarget.maxStackSize
                    ),
                    new ShopPurchaseGUI.NavigationContext(currentCategory, shopGUI.getCurrentPage(player), searchQuery)
            );
        }
    }

    /**
     * Any drag is cancelled while the top inventory is a shop, even one over player slots only,
     * because a single drag can spread items across both inventories.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (shopGUI.isShopInventory(event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();

        // Only cleanup if it's a shop GUI
        if (shopGUI.isShopInventory(event.getInventory())) {
            // Close cleanup is handed to ShopGUI only when the closed inventory is a shop
            // inventory.
            shopGUI.handleClose(player);
        }
    }

    private void handleItemPurchase(Player player, ItemStack clickedItem, ClickType clickType) {
        ShopPurchaseTarget target = resolveTarget(clickedItem);
        if (target == null || target.buyPrice <= 0) {
            plugin.getGUIConfigManager().playSound(player, "gui", "error");
            plugin.getMessageUtil().send(player, "shop.purchase.unavailable");
            return;
        }

        // Determine quantity from click type
        int quantity = getQuantityFromClick(clickType, target.maxStackSize);
        double totalCost = target.buyPrice * quantity;
        String buyCurrency = target.currency;

        // Get currency
        var currency = plugin.getCurrencyManager().getCurrency(target.currency);
        if (currency == null) {
            plugin.getMessageUtil().send(player, "shop.purchase.currency-error");
            return;
        }

        // Check balance asynchronously
        plugin.getAccountManager().getAccount(player.getUniqueId()).thenAccept(account -> {
            double balance = account.getBalance(buyCurrency);

            if (balance < totalCost) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        plugin.getGUIConfigManager().playSound(player, "gui", "error");
                        plugin.getMessageUtil().send(player, "shop.purchase.insufficient-funds",
                                Map.of("required", currency.format(totalCost), "current", currency.format(balance))
                        );
                    }
                });
                return;
            }

            // Process purchase on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                // Create item stack
                ItemStack itemToGive = target.item.clone();
                itemToGive.setAmount(quantity);

                // Check inventory space
                var leftover = player.getInventory().addItem(itemToGive);
                if (!leftover.isEmpty()) {
                    plugin.getGUIConfigManager().playSound(player, "gui", "error");
                    plugin.getMessageUtil().send(player, "shop.purchase.no-space",
                            Map.of("quantity", String.valueOf(quantity))
                    );
                    return;
                }

                // Deduct balance
                plugin.getAccountManager().subtractBalance(player.getUniqueId(), buyCurrency, totalCost);

                // Play success sound
                plugin.getGUIConfigManager().playSound(player, "transaction", "purchase");

                String itemName = target.displayName;

                plugin.getMessageUtil().send(player, "shop.purchase.success",
                        Map.of("quantity", String.valueOf(quantity), "item", itemName, "cost", currency.format(totalCost))
                );

                // Log transaction
                plugin.getTransactionLogger().logTransaction(
                        player.getUniqueId(), buyCurrency,
                        -totalCost, "SHOP_BUY", "Bought " + quantity + "x " + target.logName
                );

                // Refresh GUI to update balance display
                refreshBalanceDisplay(player);
            });

        }).exceptionally(ex -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    plugin.getMessageUtil().send(player, "shop.purchase.failed");
                }
            });
            plugin.getLogger().severe("Failed to process purchase for " + player.getName() + ": " + ex.getMessage());
            if (plugin.isDebugMode()) {
                ex.printStackTrace();
            }
            return null;
        });
    }

    private void refreshBalanceDisplay(Player player) {
        String currentCategory = shopGUI.getCurrentCategory(player);
        int currentPage = shopGUI.getCurrentPage(player);

        if (currentCategory != null) {
            if (shopGUI.isInSearchMode(player)) {
                String searchQuery = shopGUI.getCurrentSearchQuery(player);
                if (searchQuery != null) {
                    shopGUI.openSearchSilent(player, searchQuery, currentPage);
                }
            } else {
                shopGUI.openCategorySilent(player, currentCategory, currentPage);
            }
        } else {
            shopGUI.openMainMenuSilent(player, currentPage);
        }
    }

    private int getQuantityFromClick(ClickType clickType, org.bukkit.Material material) {
        return getQuantityFromClick(clickType, material.getMaxStackSize());
    }

    private int getQuantityFromClick(ClickType clickType, int maxStackSize) {
        int clampedMax = Math.max(1, Math.min(64, maxStackSize));
        switch (clickType) {
            case LEFT:
                return 1;
            case MIDDLE:
                return Math.min(32, clampedMax);
            case RIGHT:
                return clampedMax;
            default:
                return 1;
        }
    }

    /**
     * The stored entry type picks one of three paths: a custom spawner id, a custom shop item, or
     * a material name. Any tag that is missing or does not match ends at the material price lookup
     * below, using the clicked item's type.
     */
    private ShopPurchaseTarget resolveTarget(ItemStack clickedItem) {
        Material fallbackMaterial = clickedItem.getType();
        if (clickedItem.hasItemMeta()) {
            ItemMeta meta = clickedItem.getItemMeta();
            if (meta != null) {
                String type = meta.getPersistentDataContainer().get(entryTypeKey, PersistentDataType.STRING);
                String id = meta.getPersistentDataContainer().get(entryIdKey, PersistentDataType.STRING);
                // Spawner ids are priced with SPAWNER's buy price and currency rather than a
                // per-entry price; if the hook cannot build the item, the result is null.
                if ("custom".equalsIgnoreCase(type) && id != null && plugin.getSmartSpawnerHook().isSpawnerEntry(id)) {
                    ItemStack item = plugin.getSmartSpawnerHook().createSpawnerItem(id);
                    return item == null ? null : new ShopPurchaseTarget(item, plugin.getShopManager().getBuyPrice(Material.SPAWNER),
                            plugin.getShopManager().getBuyCurrency(Material.SPAWNER), resolveDisplayName(item),
                            plugin.getSmartSpawnerHook().normalizeEntry(id), item.getMaxStackSize());
                } else if ("custom".equalsIgnoreCase(type) && id != null) {
                    // The "custom:" prefix is removed whatever its case, so "CUSTOM:ruby" and
                    // "ruby" both look up "ruby"; an unknown id falls through to the material
                    // path.
                    String customId = id.toLowerCase().startsWith("custom:") ? id.substring("custom:".length()) : id;
                    CustomShopItem custom = plugin.getShopManager().getCustomItem(customId);
                    if (custom != null) {
                        ItemStack item = custom.getTemplate().clone();
                        // The template is cloned and cut to one unit, whatever amount the template
                        // itself holds.
                        item.setAmount(1);
                        return new ShopPurchaseTarget(item, custom.getBuyPrice(), custom.getCurrency(),
                                resolveDisplayName(item), "custom:" + custom.getId(), item.getMaxStackSize());
                    }
                } else if ("material".equalsIgnoreCase(type) && id != null) {
                    try {
                        // The id is uppercased and "MATERIAL:" is removed, so "material:oak_log"
                        // becomes OAK_LOG; a name that is not a valid material keeps the clicked
                        // item's type.
                        fallbackMaterial = Material.valueOf(id.toUpperCase().replace("MATERIAL:", ""));
                    } catch (IllegalArgumentException ignored) {
                        // Fall through to clicked item type
                    }
                }
            }
        }

        // A material that is not listed in the shop, or whose buy price is zero or less, yields
        // null; the caller turns that into the unavailable message.
        if (!plugin.getShopManager().isAvailableInShop(fallbackMaterial)) {
            return null;
        }
        double buyPrice = plugin.getShopManager().getBuyPrice(fallbackMaterial);
        if (buyPrice <= 0) {
            return null;
        }
        String currency = plugin.getShopManager().getBuyCurrency(fallbackMaterial);
        return new ShopPurchaseTarget(new ItemStack(fallbackMaterial, 1), buyPrice, currency,
                ValidationUtil.formatMaterialName(fallbackMaterial), fallbackMaterial.name(), fallbackMaterial.getMaxStackSize());
    }

    /**
     * Gives the plain text of the item's custom display name with its formatting dropped, or else
     * the formatted material name.
     */
    private String resolveDisplayName(ItemStack item) {
        if (item != null && item.hasItemMeta() && item.getItemMeta() != null && item.getItemMeta().displayName() != null) {
            return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
        }
        return ValidationUtil.formatMaterialName(item.getType());
    }

    /**
     * Only a glass pane with a blank display name counts as a border: an unnamed pane or one named
     * "Ruby" gives false, while one named " " gives true.
     */
    private boolean isGlassPane(ItemStack item) {
        if (item == null) return false;
        String materialName = item.getType().name();
        if (!materialName.contains("GLASS_PANE")) {
            return false;
        }

        if (!item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return false;
        }

        String displayName = item.getItemMeta().getDisplayName();
        // Glass panes with empty/space names are borders, not items
        return displayName.trim().isEmpty() || displayName.equals(" ");
    }

    /**
     * Holds an immutable result of resolveTarget. logName becomes the purchase entry id for custom
     * and spawner entries and is also passed to the purchase screen, while maxStackSize comes from
     * the resolved item or material.
     */
    private static class ShopPurchaseTarget {
        private final ItemStack item;
        private final double buyPrice;
        private final String currency;
        private final String displayName;
        private final String logName;
        private final int maxStackSize;

        private ShopPurchaseTarget(ItemStack item, double buyPrice, String currency, String displayName, String logName, int maxStackSize) {
            this.item = item;
            this.buyPrice = buyPrice;
            this.currency = currency;
            this.displayName = displayName;
            this.logName = logName;
            this.maxStackSize = maxStackSize;
        }
    }
}
