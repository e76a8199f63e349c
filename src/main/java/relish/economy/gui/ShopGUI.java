/*
 * Builds the shop's paged chest-inventory menus and keeps per-player state about which view is
 * open. There are four kinds of view: a main menu of category icons, a category's item listing,
 * search results, and two pseudo-category listings for custom items and favorites. Each open path
 * gathers ShopDisplayEntry records and sorts them by the player's sort mode. It then slices them
 * into pages, fills the configured category slots, adds buttons and glass panes, and records the
 * inventory, category and page for that player. The public slot tests and getters expose that
 * state and the configured button slots to callers, and handleClose wipes it. The balance button
 * is filled in later, on the main thread, once the account lookup completes.
 */
package relish.economy.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.manager.CustomShopItem;
import relish.economy.manager.GUIConfigManager;
import relish.economy.model.Currency;
import relish.economy.util.ItemBuilder;
import relish.economy.util.ValidationUtil;

public class ShopGUI {

    // Persistent data keys for shop entries
    public static final String SHOP_ENTRY_TYPE_KEY = "shop_entry_type";
    /**
     * Key name for the entry id written onto each rendered shop item. The stored id matches
     * ShopDisplayEntry.id and the ids the favorites manager is queried with.
     */
    public static final String SHOP_ENTRY_ID_KEY = "shop_entry_id";
    /**
     * Pseudo-category name for the listing of every custom item. It is never a key of the
     * categories map and has no configured page or slot; getMainMenuCategoryLayout gives it the
     * first free slot.
     */
    private static final String CUSTOM_ITEMS_CATEGORY = "__custom_items__";
    /**
     * Pseudo-category name for the player's favorites listing. Opening it resolves each stored
     * favorite id instead of reading a configured category.
     */
    private static final String FAVORITES_CATEGORY = "__favorites__";

    private final RelishEconomy plugin;

    /**
     * Both keys are namespaced under the plugin and written by createEntryItem. The type key holds
     * "custom" or "material", and the id key holds the entry id.
     */
    private final NamespacedKey entryTypeKey;
    private final NamespacedKey entryIdKey;
    /**
     * The inventory last opened for each player. isShopInventory and getCategoryFromSlot search it
     * by value, and the delayed balance update checks for the player's entry before writing.
     */
    private final Map<Player, Inventory> openInventories;
    /**
     * An absent entry means the main menu is open, and "search" means search results. Any other
     * value is the category name, which may be one of the two pseudo-category names.
     */
    private final Map<Player, String> playerCurrentCategory;
    /**
     * The already-clamped page of whichever view is open; getCurrentPage returns 1 when absent.
     */
    private final Map<Player, Integer> playerCurrentPage;
    /**
     * Set by openSearch and removed only by handleClose, so it survives moving to a category view.
     */
    private final Map<Player, String> playerSearchQuery;
    /**
     * The main-menu page saved when a category is entered from the main menu;
     * getPreviousMainMenuPage returns 1 when absent.
     */
    private final Map<Player, Integer> playerPreviousMainMenuPage;
    /**
     * Absent means DEFAULT. handleClose removes it, so a chosen order lasts only until the shop is
     * closed.
     */
    private final Map<Player, ShopSortMode> playerSortModes;

    /**
     * Enabled category name mapped to its icon material, in the order getEnabledCategories
     * returned them (a LinkedHashMap keeps insertion order). The main menu, search and item counts
     * all iterate this map.
     */
    private final Map<String, Material> categories;

    /**
     * One displayable listing row. The id is a material name such as "DIAMOND", "custom:<id>", or
     * a normalized spawner key. searchName is used for search matching, name sorting and the
     * {item_name} placeholder, and buyPrice drives price sorting. isCustom is true for both custom
     * and spawner entries.
     */
    private record ShopDisplayEntry(
            String id,
            ItemStack displayItem,
            double buyPrice,
            double sellPrice,
            String buyCurrency,
            String sellCurrency,
            boolean isCustom,
            String searchName
    ) {
    }

    /**
     * Order applied to item lists by sortEntries. DEFAULT leaves the order in which the entries
     * were gathered.
     */
    private enum ShopSortMode {
        DEFAULT("Default Order"),
        NAME_ASC("Name A-Z"),
        NAME_DESC("Name Z-A"),
        PRICE_LOW("Lowest Price"),
        PRICE_HIGH("Highest Price");

        private final String displayName;

        ShopSortMode(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Cycles forward in declaration order, wrapping from PRICE_HIGH back to DEFAULT.
         */
        private ShopSortMode next() {
            return switch (this) {
                case DEFAULT -> NAME_ASC;
                case NAME_ASC -> NAME_DESC;
                case NAME_DESC -> PRICE_LOW;
                case PRICE_LOW -> PRICE_HIGH;
                case PRICE_HIGH -> DEFAULT;
            };
        }

        /**
         * Exact inverse of next, so DEFAULT wraps to PRICE_HIGH.
         */
        private ShopSortMode previous() {
            return switch (this) {
                case DEFAULT -> PRICE_HIGH;
                case NAME_ASC -> DEFAULT;
                case NAME_DESC -> NAME_ASC;
                case PRICE_LOW -> NAME_DESC;
                case PRICE_HIGH -> PRICE_LOW;
            };
        }
    }

    /**
     * Loads categories immediately, so the plugin's shop manager must already be available when
     * this is constructed.
     */
    public ShopGUI(RelishEconomy plugin) {
        this.plugin = plugin;

        this.categories = new LinkedHashMap<>();
        this.entryTypeKey = new NamespacedKey(plugin, SHOP_ENTRY_TYPE_KEY);
        this.entryIdKey = new NamespacedKey(plugin, SHOP_ENTRY_ID_KEY);
        this.openInventories = new HashMap<>();
        this.playerCurrentCategory = new HashMap<>();
        this.playerCurrentPage = new HashMap<>();
        this.playerSearchQuery = new HashMap<>();
        this.playerPreviousMainMenuPage = new HashMap<>();
        this.playerSortModes = new HashMap<>();

        // Must run after the categories map is assigned above, since initializeCategories clears
        // and refills it.
        initializeCategories();
    }

    private void initializeCategories() {
        // Cleared first so a reload drops categories that are no longer enabled, instead of
        // keeping stale ones.
        categories.clear();

        // Load categories dynamically from shop configuration
        for (String categoryName : plugin.getShopManager().getEnabledCategories()) {
            String iconName = plugin.getShopManager().getCategoryIcon(categoryName);

            // A null result means the configured icon name did not resolve. The category then
            // still appears, with a CHEST icon and a logged warning.
            Material iconMaterial = ValidationUtil.resolveMaterial(iconName);
            if (iconMaterial != null) {
                categories.put(categoryName, iconMaterial);
            } else {
                plugin.getLogger().warning("Invalid icon material for category " + categoryName + ": " + iconName);
                // Fallback to default chest icon
                categories.put(categoryName, Material.CHEST);
            }
        }

        plugin.debug("Initialized " + categories.size() + " shop categories");
    }

    /**
     * Reload shop categories from configuration
     */
    public void reloadCategories() {
        initializeCategories();
        plugin.debug("Reloaded shop categories: " + categories.size() + " categories loaded");
    }

    public void openShop(Player player) {
        // Always starts at page 1 with the open sound.
        openMainMenu(player, 1);
    }

    public void openMainMenu(Player player, int page) {
        openMainMenu(player, page, true);
    }

    /**
     * Re-renders without sound; cycleSortMode uses this to redraw the current page after a sort
     * change.
     */
    public void openMainMenuSilent(Player player, int page) {
        openMainMenu(player, page, false);
    }

    private void openMainMenu(Player player, int page, boolean playSound) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        // Page number mapped to (slot index mapped to category name), built fresh on every open
        // from the current config and item counts.
        Map<Integer, Map<Integer, String>> categoryLayout = getMainMenuCategoryLayout(player); 
        int totalPages = calculateTotalPages(categoryLayout); 
        // Clamps the requested page, e.g. 5 with 3 pages becomes 3, and 0 becomes 1.
        page = Math.max(1, Math.min(page, totalPages));
        // A page inside the range may hold no categories, e.g. categories configured only on pages
        // 1 and 3 leave page 2 with just its buttons.
        Map<Integer, String> pageCategories = categoryLayout.getOrDefault(page, Collections.emptyMap());

        // Create title with page info
        String shopTitle = buildShopTitle(guiConfig.getShopTitle(), page, totalPages); 
        Inventory inv = Bukkit.createInventory(null, guiConfig.getShopSize(),
                plugin.getMessageUtil().deserialize(shopTitle));

        setupMainMenuItems(inv, player, pageCategories); 
        setupMainMenuButtons(inv, player, page, totalPages); 
        // Runs after items and buttons because glass is only placed into slots that are still
        // empty.
        setupGlassPanes(inv, "shop");

        openInventories.put(player, inv);
        // Removing the category marks this view as the main menu. openCategory relies on that
        // marker to decide whether to save the main-menu page.
        playerCurrentCategory.remove(player);
        playerCurrentPage.put(player, page); 
        player.openInventory(inv);

        if (playSound) {
            playSound(player, "gui", "open");
        }
    }

    /**
     * The page count is the highest page number present in the layout, not the number of pages
     * that hold categories. For example, categories on pages 1 and 3 give 3 pages.
     */
    private int calculateTotalPages(Map<Integer, Map<Integer, String>> categoryLayout) {
        if (categoryLayout.isEmpty()) {
            return 1;
        }

        return Math.max(1, Collections.max(categoryLayout.keySet()));
    }

    /**
     * Adds a suffix such as " (2/3)" only when there is more than one page.
     */
    private String buildShopTitle(String baseTitle, int page, int totalPages) {
        if (totalPages > 1) {
            return baseTitle + " <dark_gray>(" + page + "/" + totalPages + ")";
        }
        return baseTitle;
    }

    /**
     * Sound, volume and pitch all come from the GUI config; the sound plays at the player's
     * location, so only nearby listeners hear it.
     */
    private void playSound(Player player, String category, String action) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        Sound sound = guiConfig.getSound(category, action);
        float volume = guiConfig.getSoundVolume();
        float pitch = guiConfig.getSoundPitch();

        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Keeps configured categories with at least one displayable entry. Counts are built through
     * getItemCountInCategory with no player, so each category's entries are fully resolved every
     * time this runs.
     */
    private List<String> getAvailableCategories(Player player) {
        List<String> availableCategories = new ArrayList<>();

        plugin.debug("Getting available categories from " + categories.size() + " total categories");

        for (String categoryName : categories.keySet()) {
            int itemCount = getItemCountInCategory(categoryName);
            plugin.debug("Category " + categoryName + " has " + itemCount + " items");

            // Only include categories that have items
            if (itemCount == 0) {
                plugin.debug("Skipping empty category: " + categoryName);
                continue;
            }

            availableCategories.add(categoryName);
        }

        plugin.debug("Final sorted categories: " + availableCategories);
        plugin.debug("Total available categories: " + availableCategories.size());
        return availableCategories;
    }

    /**
     * Orders categories by configured page, then configured slot, then name ignoring case. The
     * custom-items pseudo-category is inserted when any custom item exists.
     */
    private List<String> getMainMenuCategories(Player player) {
        List<String> orderedCategories = getAvailableCategories(player);
        orderedCategories.sort((first, second) -> {
            int pageCompare = Integer.compare(plugin.getShopManager().getCategoryPage(first), plugin.getShopManager().getCategoryPage(second));
            if (pageCompare != 0) {
                return pageCompare;
            }

            int slotCompare = Integer.compare(plugin.getShopManager().getCategorySlot(first), plugin.getShopManager().getCategorySlot(second));
            if (slotCompare != 0) {
                return slotCompare;
            }

            return first.compareToIgnoreCase(second);
        });

        if (!plugin.getShopManager().getAllCustomItems().isEmpty()) {
            int pageSize = Math.max(1, plugin.getGUIConfigManager().getCategorySlots().size());
            // The insert index is capped just below the per-page slot count and at the last
            // element. For example, 10 categories with 7 slots gives index 6, 3 categories give
            // index 2, and no categories give index 0.
            int customItemsIndex = orderedCategories.isEmpty() ? 0 : Math.min(orderedCategories.size() - 1, pageSize - 1);
            orderedCategories.add(customItemsIndex, CUSTOM_ITEMS_CATEGORY);
        }

        return orderedCategories;
    }

    /**
     * Configured categories go to their configured page (at least 1) and slot index. Because the
     * input is sorted by page, slot, then name, a later category with the same page and slot
     * replaces an earlier one. Slot indexes outside the configured slot list are logged and
     * skipped.
     */
    private Map<Integer, Map<Integer, String>> getMainMenuCategoryLayout(Player player) {
        List<Integer> categorySlots = plugin.getGUIConfigManager().getCategorySlots();
        Map<Integer, Map<Integer, String>> layout = new TreeMap<>();

        List<String> orderedCategories = getMainMenuCategories(player);
        for (String categoryName : orderedCategories) {
            if (isCustomItemsCategory(categoryName)) {
                continue;
            }
            int page = Math.max(1, plugin.getShopManager().getCategoryPage(categoryName));
            int slotIndex = plugin.getShopManager().getCategorySlot(categoryName);

            if (slotIndex < 0 || slotIndex >= categorySlots.size()) {
                plugin.getLogger().warning("Invalid main menu slot index for category " + categoryName + ": " + slotIndex);
                continue;
            }

            layout.computeIfAbsent(page, ignored -> new TreeMap<>()).put(slotIndex, categoryName);
        }

        // The custom items category has no configured slot: it takes the first free slot from its page on
        int customIndex = orderedCategories.indexOf(CUSTOM_ITEMS_CATEGORY);
        // Searches for the first unused slot index, starting from the page given by the
        // pseudo-category's list index. Because getMainMenuCategories inserts it below the slot
        // count, that start page works out to 1. A full page moves the search to the next page,
        // which computeIfAbsent creates, so this can add a page to the total. The loop does not
        // run when there are no custom items or no category slots.
        for (int page = customIndex / Math.max(1, categorySlots.size()) + 1; customIndex >= 0 && !categorySlots.isEmpty(); page++) {
            Map<Integer, String> pageLayout = layout.computeIfAbsent(page, ignored -> new TreeMap<>());
            int slotIndex = 0;
            // Finds the lowest free index, e.g. indexes 0, 1 and 3 taken gives 2.
            while (pageLayout.containsKey(slotIndex)) {
                slotIndex++;
            }
            if (slotIndex < categorySlots.size()) {
                pageLayout.put(slotIndex, CUSTOM_ITEMS_CATEGORY);
                break;
            }
        }

        return layout;
    }

    public void openSearch(Player player, String query) {
        openSearch(player, query, 1);
    }

    public void openSearch(Player player, String query, int page) {
        openSearch(player, query, page, true);
    }

    public void openSearchSilent(Player player, String query, int page) {
        openSearch(player, query, page, false);
    }

    private void openSearch(Player player, String query, int page, boolean playSound) {
        // Results are already filtered, deduplicated and sorted by the player's sort mode.
        List<ShopDisplayEntry> searchResults = searchItems(player, query);

        if (searchResults.isEmpty()) {
            // With no results nothing is opened and the per-player state stays as it was.
            plugin.getMessageUtil().send(player, "shop.search.no-results", Map.of("query", query));
            return;
        }

        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        int itemsPerPage = guiConfig.getItemsPerPage();
        // Rounds up, e.g. 45 results at 21 per page gives 3 pages.
        int totalPages = (int) Math.ceil((double) searchResults.size() / itemsPerPage);

        page = Math.max(1, Math.min(page, totalPages));

        // Escape the player's query so it cannot inject formatting tags into the title
        String searchTitle = "Search: " + MiniMessage.miniMessage().escapeTags(query);
        Inventory inv = Bukkit.createInventory(null, guiConfig.getShopSize(),
                plugin.getMessageUtil().deserialize("<#fdb833><bold>Shop <gray>- " + searchTitle + " <dark_gray>(" + page + "/" + totalPages + ")"));

        setupCategoryItems(player, inv, searchResults, page);
        setupSearchButtons(inv, player, query, page, totalPages);
        setupGlassPanes(inv, "shop");

        openInventories.put(player, inv);
        // The literal "search" marker is what isInSearchMode and cycleSortMode test for.
        playerCurrentCategory.put(player, "search");
        playerCurrentPage.put(player, page);
        playerSearchQuery.put(player, query);
        player.openInventory(inv);

        if (playSound) {
            playSound(player, "gui", "open");
            // The result-count message is sent only with sound, so silent re-renders after a sort
            // change or page turn do not repeat it.
            plugin.getMessageUtil().send(player, "shop.search.results-found",
                    Map.of("count", String.valueOf(searchResults.size()), "query", query));
        }
    }

    /**
     * Matches the query as a case-insensitive substring of each entry's searchName. It scans
     * enabled configured categories in map order, then every custom item. An empty query matches
     * every displayable entry.
     */
    private List<ShopDisplayEntry> searchItems(Player player, String query) {
        List<ShopDisplayEntry> results = new ArrayList<>();
        Set<String> seenEntries = new HashSet<>();
        String lowerQuery = query.toLowerCase();

        for (String categoryName : categories.keySet()) {
            if (!plugin.getShopManager().isCategoryEnabled(categoryName)) {
                continue;
            }

            List<String> categoryItems = plugin.getShopManager().getCategoryItems(categoryName);
            for (String itemName : categoryItems) {
                ShopDisplayEntry entry = buildShopDisplayEntry(itemName);
                if (entry == null) {
                    continue;
                }

                // seenEntries.add is only reached after a match. It returns false for an id
                // already listed, so an item configured in several categories, or a custom item
                // also listed in a category, appears once.
                if (entry.searchName().toLowerCase().contains(lowerQuery) && seenEntries.add(entry.id())) {
                    results.add(entry);
                }
            }
        }

        for (CustomShopItem customItem : plugin.getShopManager().getAllCustomItems().values()) {
            ShopDisplayEntry entry = buildShopDisplayEntry("custom:" + customItem.getId());
            if (entry == null) {
                continue;
            }

            if (entry.searchName().toLowerCase().contains(lowerQuery) && seenEntries.add(entry.id())) {
                results.add(entry);
            }
        }

        // Sorting happens after gathering, so DEFAULT keeps category order followed by custom
        // items.
        sortEntries(results, getSortMode(player));

        plugin.debug("Search for '" + query + "' found " + results.size() + " results");
        return results;
    }

    /**
     * Same buttons as setupCategoryButtons, except there is no search button.
     */
    private void setupSearchButtons(Inventory inv, Player player, String query, int page, int totalPages) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();

        // Back button (return to main menu)
        ItemStack back = createConfiguredButton(guiConfig, "shop", "back", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "back", back);

        // Previous page (for search results)
        if (page > 1) {
            Map<String, String> placeholders = Map.of("previous_page", String.valueOf(page - 1));
            ItemStack prev = createConfiguredButton(guiConfig, "shop", "previous-page", placeholders);
            setButtonIfConfigured(inv, guiConfig, "shop", "previous-page", prev);
        }

        // Balance display
        setupBalanceDisplay(inv, player);

        // Sort button
        ItemStack sort = createConfiguredButton(guiConfig, "shop", "sort", buildSortPlaceholders(player));
        setButtonIfConfigured(inv, guiConfig, "shop", "sort", sort);

        // Next page (for search results)
        if (page < totalPages) {
            Map<String, String> placeholders = Map.of("next_page", String.valueOf(page + 1));
            ItemStack next = createConfiguredButton(guiConfig, "shop", "next-page", placeholders);
            setButtonIfConfigured(inv, guiConfig, "shop", "next-page", next);
        }

        // Standard navigation buttons
        ItemStack sellNav = createConfiguredButton(guiConfig, "shop", "sell-menu", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "sell-menu", sellNav);

        ItemStack favorites = createConfiguredButton(guiConfig, "shop", "favorites", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "favorites", favorites);

        ItemStack close = createConfiguredButton(guiConfig, "shop", "close", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "close", close);
    }

    /**
     * Each slot index is mapped to a real inventory slot through the configured category slot
     * list, e.g. index 0 goes to the first configured slot. Indexes outside that list are skipped
     * again here.
     */
    private void setupMainMenuItems(Inventory inv, Player player, Map<Integer, String> pageCategories) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        List<Integer> categorySlots = guiConfig.getCategorySlots();

        plugin.debug("Setting up main menu items with layout: " + pageCategories);

        // Place categories according to the layout configuration
        for (Map.Entry<Integer, String> entry : pageCategories.entrySet()) {
            int slotIndex = entry.getKey();
            if (slotIndex >= 0 && slotIndex < categorySlots.size()) {
                String categoryName = entry.getValue();
                int guiSlot = categorySlots.get(slotIndex);

                // The count shown on the icon is recomputed here and is not taken from the layout
                // pass.
                int itemCount = getItemCountInCategory(categoryName);
                // The custom-items pseudo-category gets its own icon; other names use their
                // configured material, or CHEST if the name is not in the map.
                ItemStack categoryItem = isCustomItemsCategory(categoryName)
                        ? createCustomItemsCategoryItem(itemCount)
                        : createCategoryItem(categories.getOrDefault(categoryName, Material.CHEST), categoryName, itemCount);
                inv.setItem(guiSlot, categoryItem);

                plugin.debug("Placed category " + categoryName + " at GUI slot " + guiSlot + " with " + itemCount + " items");
            }
        }
    }

    /**
     * The main menu has no back or sort button. Previous and next appear only when such a page
     * exists.
     */
    private void setupMainMenuButtons(Inventory inv, Player player, int page, int totalPages) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();

        // Balance display
        setupBalanceDisplay(inv, player);

        // Previous page button
        if (page > 1) {
            Map<String, String> placeholders = Map.of("previous_page", String.valueOf(page - 1));
            ItemStack prev = createConfiguredButton(guiConfig, "shop", "previous-page", placeholders);
            setButtonIfConfigured(inv, guiConfig, "shop", "previous-page", prev);
        }

        // Next page button
        if (page < totalPages) {
            Map<String, String> placeholders = Map.of("next_page", String.valueOf(page + 1));
            ItemStack next = createConfiguredButton(guiConfig, "shop", "next-page", placeholders);
            setButtonIfConfigured(inv, guiConfig, "shop", "next-page", next);
        }

        // Search button
        if (plugin.getShopManager().isSearchEnabled()) {
            ItemStack search = createConfiguredButton(guiConfig, "shop", "search", null);
            setButtonIfConfigured(inv, guiConfig, "shop", "search", search);
        }

        // Sell menu button
        ItemStack sellNav = createConfiguredButton(guiConfig, "shop", "sell-menu", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "sell-menu", sellNav);

        // Favorites button
        ItemStack favorites = createConfiguredButton(guiConfig, "shop", "favorites", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "favorites", favorites);

        // Close button
        ItemStack close = createConfiguredButton(guiConfig, "shop", "close", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "close", close);
    }

    /**
     * Reads material, name and lore for the gui/button pair from config. A null placeholder map
     * selects the simple builder.
     */
    private ItemStack createConfiguredButton(GUIConfigManager guiConfig, String gui, String button, Map<String, String> placeholders) {
        Material material = guiConfig.getButtonMaterial(gui, button);
        String name = guiConfig.getButtonName(gui, button);
        List<String> lore = guiConfig.getButtonLore(gui, button);

        if (placeholders != null) {
            return ItemBuilder.createButton(material, name, lore, plugin.getMessageUtil(), placeholders);
        } else {
            return ItemBuilder.createSimpleButton(material, name, lore, plugin.getMessageUtil());
        }
    }

    public void openCategory(Player player, String category) {
        openCategory(player, category, 1);
    }

    public void openCategory(Player player, String category, int page) {
        openCategory(player, category, page, true);
    }

    public void openCategorySilent(Player player, String category, int page) {
        openCategory(player, category, page, false);
    }

    private void openCategory(Player player, String category, int page, boolean playSound) {
        // Store the current main menu page before entering category
        Integer currentMainMenuPage = playerCurrentPage.get(player);
        if (currentMainMenuPage != null && playerCurrentCategory.get(player) == null) {
            playerPreviousMainMenuPage.put(player, currentMainMenuPage);
        }

        // Entries are sorted by this player's sort mode, and favorites are resolved for this
        // player.
        List<ShopDisplayEntry> categoryItems = getItemsInCategory(player, category);
        if (categoryItems.isEmpty()) {
            // An empty category sends a message and leaves the currently open inventory and state
            // unchanged.
            plugin.getMessageUtil().send(player, "shop.category.empty");
            return;
        }

        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        int itemsPerPage = guiConfig.getItemsPerPage();
        int totalPages = (int) Math.ceil((double) categoryItems.size() / itemsPerPage);

        page = Math.max(1, Math.min(page, totalPages));

        // The two pseudo-categories get fixed titles; others use the shop manager's display name.
        String categoryDisplayName = isCustomItemsCategory(category)
                ? "Custom Items"
                : isFavoritesCategory(category)
                ? "Favorite Items"
                : plugin.getShopManager().getCategoryDisplayName(category);
        Inventory inv = Bukkit.createInventory(null, guiConfig.getShopSize(),
                plugin.getMessageUtil().deserialize("<#fdb833><bold>Shop <gray>- " + categoryDisplayName + " <dark_gray>(" + page + "/" + totalPages + ")"));

        setupCategoryItems(player, inv, categoryItems, page);
        setupCategoryButtons(inv, player, category, page, totalPages);
        setupGlassPanes(inv, "shop");

        openInventories.put(player, inv);
        // Storing the category lets cycleSortMode and page changes reopen the same listing.
        playerCurrentCategory.put(player, category);
        playerCurrentPage.put(player, page);
        player.openInventory(inv);

        if (playSound) {
            playSound(player, "gui", "open");
        }
    }

    /**
     * Takes one page's slice of the entries and fills category slots from the first one. For
     * example, page 2 at 21 per page over 50 entries shows indexes 21 to 41. The loop stops when
     * either the slice or the slot list runs out.
     */
    private void setupCategoryItems(Player player, Inventory inv, List<ShopDisplayEntry> items, int page) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        List<Integer> categorySlots = guiConfig.getCategorySlots();

        int itemsPerPage = guiConfig.getItemsPerPage();
        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, items.size());

        // Fetch templates once for the whole loop
        String nameTemplate = guiConfig.getShopItemName();
        List<String> loreTemplate = guiConfig.getShopItemLore();

        for (int i = startIndex, slotIndex = 0; i < endIndex && slotIndex < categorySlots.size(); i++, slotIndex++) {
            ShopDisplayEntry entry = items.get(i);

            // A null player shows nothing as a favorite.
            boolean favorite = player != null && plugin.getShopFavoritesManager().isFavorite(player.getUniqueId(), entry.id());
            ItemStack shopItem = createEntryItem(entry, favorite, nameTemplate, loreTemplate);
            inv.setItem(categorySlots.get(slotIndex), shopItem);
        }
    }

    /**
     * Builds the full button set for a listing, with back, sort and search. Previous and next
     * appear only when such a page exists.
     */
    private void setupCategoryButtons(Inventory inv, Player player, String category, int page, int totalPages) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();

        // Back button (return to main menu)
        ItemStack back = createConfiguredButton(guiConfig, "shop", "back", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "back", back);

        // Previous page
        if (page > 1) {
            Map<String, String> placeholders = Map.of("previous_page", String.valueOf(page - 1));
            ItemStack prev = createConfiguredButton(guiConfig, "shop", "previous-page", placeholders);
            setButtonIfConfigured(inv, guiConfig, "shop", "previous-page", prev);
        }

        // Balance display
        setupBalanceDisplay(inv, player);

        // Sort button
        ItemStack sort = createConfiguredButton(guiConfig, "shop", "sort", buildSortPlaceholders(player));
        setButtonIfConfigured(inv, guiConfig, "shop", "sort", sort);

        // Next page
        if (page < totalPages) {
            Map<String, String> placeholders = Map.of("next_page", String.valueOf(page + 1));
            ItemStack next = createConfiguredButton(guiConfig, "shop", "next-page", placeholders);
            setButtonIfConfigured(inv, guiConfig, "shop", "next-page", next);
        }

        // Search button
        if (plugin.getShopManager().isSearchEnabled()) {
            ItemStack search = createConfiguredButton(guiConfig, "shop", "search", null);
            setButtonIfConfigured(inv, guiConfig, "shop", "search", search);
        }

        // Sell menu button
        ItemStack sellNav = createConfiguredButton(guiConfig, "shop", "sell-menu", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "sell-menu", sellNav);

        // Favorites button
        ItemStack favorites = createConfiguredButton(guiConfig, "shop", "favorites", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "favorites", favorites);

        // Close button
        ItemStack close = createConfiguredButton(guiConfig, "shop", "close", null);
        setButtonIfConfigured(inv, guiConfig, "shop", "close", close);
    }

    /**
     * The balance shown is always in the currency manager's default currency. The account lookup
     * is asynchronous, so the button appears after the inventory has been shown.
     */
    private void setupBalanceDisplay(Inventory inv, Player player) {
        // Get default currency (primary currency for display)
        String defaultCurrency = plugin.getCurrencyManager().getDefaultCurrency().getName();
        Currency currency = plugin.getCurrencyManager().getCurrency(defaultCurrency);

        plugin.getAccountManager().getAccount(player.getUniqueId())
                .thenAccept(account -> {
                    double balance = account.getBalance(defaultCurrency);

                    // The inventory write is scheduled back onto the main server thread, because
                    // the lookup callback may complete on another thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Skips the update when the player has gone offline or has no shop
                        // inventory recorded.
                        if (player.isOnline() && openInventories.containsKey(player)) {
                            GUIConfigManager guiConfig = plugin.getGUIConfigManager();

                            // Format balance (strip a trailing ".00")
                            String formattedBalance = currency != null ? currency.format(balance) :
                                    String.format(Locale.ROOT, "%.2f", balance);
                            // Only an exact ".00" ending is removed, e.g. "1250.00" becomes "1250"
                            // while "12.50" stays. Unknown currencies use two decimals in the ROOT
                            // locale.
                            if (formattedBalance.endsWith(".00")) {
                                formattedBalance = formattedBalance.substring(0, formattedBalance.length() - 3);
                            }

                            Map<String, String> placeholders = Map.of(
                                    "balance", formattedBalance,
                                    "currency", currency != null ? currency.getDisplayName() : defaultCurrency
                            );

                            ItemStack balanceItem = createConfiguredButton(guiConfig, "shop", "balance", placeholders);
                            setButtonIfConfigured(inv, guiConfig, "shop", "balance", balanceItem);
                        }
                    });
                });
    }

    /**
     * A slot below 0 or beyond the inventory size, or a null item, means the button is left out.
     */
    private void setButtonIfConfigured(Inventory inv, GUIConfigManager guiConfig, String gui, String button, ItemStack item) {
        int slot = guiConfig.getButtonSlot(gui, button);

        if (slot >= 0 && slot < inv.getSize() && item != null) {
            inv.setItem(slot, item);
        } else
            return;
    }

    /**
     * Fills {display_name}, {item_count} and {description} into the configured category name and
     * lore. Map.of rejects null values, so the shop manager must return a non-null display name
     * and description here.
     */
    private ItemStack createCategoryItem(Material material, String categoryName, int itemCount) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();

        // Get category placeholders
        String displayName = plugin.getShopManager().getCategoryDisplayName(categoryName);
        String description = plugin.getShopManager().getCategoryDescription(categoryName);

        Map<String, String> placeholders = Map.of(
                "display_name", displayName,
                "item_count", String.valueOf(itemCount),
                "description", description
        );

        // Get configured name and lore
        String nameTemplate = guiConfig.getCategoryItemName();
        List<String> loreTemplate = guiConfig.getCategoryItemLore();

        return ItemBuilder.createButton(material, nameTemplate, loreTemplate, plugin.getMessageUtil(), placeholders);
    }

    /**
     * The icon is the first custom item's template, cloned so the stored template is not changed,
     * with amount set to 1. Without a template, or when it is air, a CHEST is used. Name and lore
     * are set on the meta directly, keeping the template's other meta.
     */
    private ItemStack createCustomItemsCategoryItem(int itemCount) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        ItemStack base = getCustomCategoryIcon();
        if (base == null || base.getType().isAir()) {
            base = new ItemStack(Material.CHEST);
        } else {
            base = base.clone();
            base.setAmount(1);
        }

        Map<String, String> placeholders = Map.of(
                "display_name", "Custom Items",
                "item_count", String.valueOf(itemCount),
                "description", "NBT and custom shop items"
        );

        ItemMeta meta = base.getItemMeta();
        if (meta != null) {
            meta.displayName(plugin.getMessageUtil().deserialize(replacePlaceholders(guiConfig.getCategoryItemName(), placeholders)));
            List<Component> lore = new ArrayList<>();
            for (String line : guiConfig.getCategoryItemLore()) {
                lore.add(plugin.getMessageUtil().deserialize(replacePlaceholders(line, placeholders)));
            }
            meta.lore(lore);
            base.setItemMeta(meta);
        }
        return base;
    }

    /**
     * Takes the first value in the custom-item map's iteration order, or null when there are none.
     * It does not clone; the caller does.
     */
    private ItemStack getCustomCategoryIcon() {
        return plugin.getShopManager().getAllCustomItems().values().stream()
                .findFirst()
                .map(CustomShopItem::getTemplate)
                .orElse(null);
    }

    private ItemStack createShopItem(Material material, double buyPrice, double sellPrice) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();

        try {
            String itemName = formatMaterialName(material);
            String buyPriceFormatted = formatPrice(buyPrice, guiConfig);
            String sellPriceFormatted = formatSellPrice(sellPrice, guiConfig);

            Map<String, String> placeholders = Map.of(
                    "item_name", itemName,
                    "buy_price", buyPriceFormatted,
                    "sell_price", sellPriceFormatted
            );

            // Get configured name and lore
            String nameTemplate = guiConfig.getShopItemName();
            List<String> loreTemplate = guiConfig.getShopItemLore();

            return ItemBuilder.createButton(material, nameTemplate, loreTemplate, plugin.getMessageUtil(), placeholders);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Cannot create ItemStack for material " + material.name() + ": " + e.getMessage());
            return ItemBuilder.createSimpleButton(Material.BARRIER, "<red>Invalid Item",
                    List.of("<gray>This item cannot be displayed"), plugin.getMessageUtil());
        }
    }

    /**
     * Builds the clickable item for one entry. It fills {item_name}, {buy_price} and {sell_price}
     * into the passed templates and tags the item with the entry's type and id. On
     * IllegalArgumentException it returns a barrier item instead.
     */
    private ItemStack createEntryItem(ShopDisplayEntry entry, boolean favorite, String nameTemplate, List<String> loreTemplate) {
        try {
            // Format prices directly, without the configured price templates
            String buyPriceFormatted = formatEntryBuyPrice(entry.buyPrice(), entry.buyCurrency());
            String sellPriceFormatted = formatEntrySellPrice(entry.sellPrice(), entry.sellCurrency());

            Map<String, String> placeholders = Map.of(
                    "item_name", entry.searchName(),
                    "buy_price", buyPriceFormatted,
                    "sell_price", sellPriceFormatted
            );

            // Clone the display item and set its meta directly instead of using ItemBuilder
            ItemStack base = entry.displayItem().clone();
            base.setAmount(1);
            ItemMeta meta = base.getItemMeta();

            if (meta != null) {
                // Use adventure names only
                meta.displayName(plugin.getMessageUtil().deserialize(replacePlaceholders(nameTemplate, placeholders)));

                List<Component> components = new ArrayList<>();
                for (String line : loreTemplate) {
                    components.add(plugin.getMessageUtil().deserialize(replacePlaceholders(line, placeholders)));
                }
                meta.lore(components);

                if (favorite) {
                    // The enchant ignores level limits, and with enchants hidden only the glint
                    // remains, marking the entry as a favorite.
                    meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }

                // Spawner entries are also tagged "custom", because their isCustom flag is true.
                meta.getPersistentDataContainer().set(entryTypeKey, PersistentDataType.STRING, entry.isCustom() ? "custom" : "material");
                meta.getPersistentDataContainer().set(entryIdKey, PersistentDataType.STRING, entry.id());
                base.setItemMeta(meta);
            }

            return base;
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Cannot create shop item for " + entry.id() + ": " + e.getMessage());
            return ItemBuilder.createSimpleButton(Material.BARRIER, "<red>Invalid Item",
                    List.of("<gray>This item cannot be displayed"), plugin.getMessageUtil());
        }
    }

    private String formatPrice(double price, GUIConfigManager guiConfig) {
        if (price > 0) {
            String buyCurrency = plugin.getShopManager().getBuyCurrency();
            Currency currency = plugin.getCurrencyManager().getCurrency(buyCurrency);
            String formattedPrice = currency != null ? currency.format(price) : String.format(Locale.ROOT, "%.2f", price);
            if (formattedPrice.endsWith(".00")) {
                formattedPrice = formattedPrice.substring(0, formattedPrice.length() - 3);
            }
            return guiConfig.replacePlaceholders(guiConfig.getPriceFormat("available"), Map.of("price", formattedPrice));
        } else {
            return guiConfig.getPriceFormat("not-available");
        }
    }

    private String formatSellPrice(double price, GUIConfigManager guiConfig) {
        if (price > 0) {
            // Get sell currency
            String sellCurrency = plugin.getPriceManager().getTargetCurrency();
            Currency currency = plugin.getCurrencyManager().getCurrency(sellCurrency);
            String formattedPrice = currency != null ? currency.format(price) : String.format(Locale.ROOT, "%.2f", price);
            if (formattedPrice.endsWith(".00")) {
                formattedPrice = formattedPrice.substring(0, formattedPrice.length() - 3);
            }
            return guiConfig.replacePlaceholders(guiConfig.getPriceFormat("available"), Map.of("price", formattedPrice));
        } else {
            return guiConfig.getPriceFormat("cannot-sell");
        }
    }

    /**
     * Prices of 0 or less show "Not for sale". Otherwise the price is formatted in the entry's
     * currency, or with two decimals when that currency is unknown, and a trailing ".00" is
     * trimmed, e.g. 5.0 gives "5".
     */
    private String formatEntryBuyPrice(double price, String buyCurrency) {
        if (price > 0) {
            Currency currency = plugin.getCurrencyManager().getCurrency(buyCurrency);
            String formatted = currency != null ? currency.format(price) : String.format(Locale.ROOT, "%.2f", price);
            if (formatted.endsWith(".00")) {
                formatted = formatted.substring(0, formatted.length() - 3);
            }
            return formatted;
        }
        return "Not for sale";
    }

    /**
     * Same rules as the buy price, with "Cannot sell" for 0 or less, which always applies to
     * spawner entries.
     */
    private String formatEntrySellPrice(double price, String sellCurrency) {
        if (price > 0) {
            Currency currency = plugin.getCurrencyManager().getCurrency(sellCurrency);
            String formatted = currency != null ? currency.format(price) : String.format(Locale.ROOT, "%.2f", price);
            if (formatted.endsWith(".00")) {
                formatted = formatted.substring(0, formatted.length() - 3);
            }
            return formatted;
        }
        return "Cannot sell";
    }

    /**
     * Has three sources: all custom items, the player's stored favorite ids, or a configured
     * category's item keys. Keys that no longer resolve to an entry are dropped without error. A
     * disabled configured category yields an empty list.
     */
    private List<ShopDisplayEntry> getItemsInCategory(Player player, String category) {
        List<ShopDisplayEntry> items = new ArrayList<>();

        if (isCustomItemsCategory(category)) {
            for (CustomShopItem customItem : plugin.getShopManager().getAllCustomItems().values()) {
                ShopDisplayEntry entry = buildShopDisplayEntry("custom:" + customItem.getId());
                if (entry != null) {
                    items.add(entry);
                }
            }
            sortEntries(items, getSortMode(player));
            return items;
        }

        if (isFavoritesCategory(category) && player != null) {
            // Favorites are resolved in the order the favorites manager returns them, before
            // sorting.
            for (String favoriteId : plugin.getShopFavoritesManager().getFavorites(player.getUniqueId())) {
                ShopDisplayEntry entry = buildShopDisplayEntry(favoriteId);
                if (entry != null) {
                    items.add(entry);
                }
            }
            sortEntries(items, getSortMode(player));
            return items;
        }

        // If category is disabled, return empty list
        if (!plugin.getShopManager().isCategoryEnabled(category)) {
            plugin.debug("Category " + category + " is disabled, returning empty list");
            return items;
        }

        // Get items from the specified category configuration
        List<String> categoryItems = plugin.getShopManager().getCategoryItems(category);
        plugin.debug("Category " + category + " has " + categoryItems.size() + " configured items");

        for (String itemName : categoryItems) {
            ShopDisplayEntry entry = buildShopDisplayEntry(itemName);
            if (entry != null) {
                items.add(entry);
                plugin.debug("Added " + entry.id() + " to category " + category);
            } else if (!isKnownShopEntry(itemName) && plugin.isDebugMode()) {
                plugin.debug("Skipped unknown shop item key in category " + category + ": " + itemName);
            }
        }

        sortEntries(items, getSortMode(player));
        plugin.debug("Category " + category + " final item count: " + items.size());
        return items;
    }

    /**
     * Counts displayable entries, not configured keys. For example, 10 keys with 2 unpriced and
     * unpriced items hidden gives 8.
     */
    private int getItemCountInCategory(String category) {
        // Get items from the specified category
        return getItemsInCategory(null, category).size();
    }

    private boolean isCustomItemsCategory(String category) {
        return CUSTOM_ITEMS_CATEGORY.equals(category);
    }

    private boolean isFavoritesCategory(String category) {
        return FAVORITES_CATEGORY.equals(category);
    }

    private String formatMaterialName(Material material) {
        return ValidationUtil.formatMaterialName(material);
    }

    /**
     * List.sort is stable, so ties keep the gathered order. Price modes compare only the buy
     * price, so unpriced entries at 0 come first in PRICE_LOW.
     */
    private void sortEntries(List<ShopDisplayEntry> entries, ShopSortMode sortMode) {
        switch (sortMode) {
            case DEFAULT -> {
                // Keeps the configured order
            }
            case NAME_ASC -> entries.sort((a, b) -> a.searchName().compareToIgnoreCase(b.searchName()));
            case NAME_DESC -> entries.sort((a, b) -> b.searchName().compareToIgnoreCase(a.searchName()));
            case PRICE_LOW -> entries.sort(Comparator.comparingDouble(ShopDisplayEntry::buyPrice));
            case PRICE_HIGH -> entries.sort(Comparator.comparingDouble(ShopDisplayEntry::buyPrice).reversed());
        }
    }

    private void sortCategories(List<String> categoryNames, ShopSortMode sortMode) {
        switch (sortMode) {
            case DEFAULT -> categoryNames.sort((a, b) -> {
                int slotA = plugin.getShopManager().getCategorySlot(a);
                int slotB = plugin.getShopManager().getCategorySlot(b);
                if (slotA != slotB) {
                    return Integer.compare(slotA, slotB);
                }
                return a.compareToIgnoreCase(b);
            });
            case NAME_ASC -> categoryNames.sort(String::compareToIgnoreCase);
            case NAME_DESC -> categoryNames.sort((a, b) -> b.compareToIgnoreCase(a));
            default -> {
            }
        }
    }

    /**
     * Stores the next or previous mode, then redraws the current view silently at the same page.
     * Each open path clamps that page. With no category recorded the main menu is redrawn. In
     * search mode with no stored query nothing is redrawn.
     */
    public void cycleSortMode(Player player, boolean forward) {
        ShopSortMode next = forward ? getSortMode(player).next() : getSortMode(player).previous();
        playerSortModes.put(player, next);

        String currentCategory = getCurrentCategory(player);
        int currentPage = getCurrentPage(player);
        if (currentCategory == null) {
            openMainMenuSilent(player, currentPage);
        } else if (isInSearchMode(player)) {
            String query = getCurrentSearchQuery(player);
            if (query != null) {
                openSearchSilent(player, query, currentPage);
            }
        } else {
            openCategorySilent(player, currentCategory, currentPage);
        }
    }

    /**
     * A null player, as used for item counts, always gets DEFAULT.
     */
    private ShopSortMode getSortMode(Player player) {
        return player == null ? ShopSortMode.DEFAULT : playerSortModes.getOrDefault(player, ShopSortMode.DEFAULT);
    }

    /**
     * Marks exactly one of the five modes with the active symbol and the other four with the
     * inactive one. Both symbols come from config, with the defaults shown.
     */
    private Map<String, String> buildSortPlaceholders(Player player) {
        ShopSortMode current = getSortMode(player);
        String active = plugin.getGUIConfigManager().getConfigString("shop-gui.buttons.sort.active-symbol", "<white><bold>⚙");
        String inactive = plugin.getGUIConfigManager().getConfigString("shop-gui.buttons.sort.inactive-symbol", "<dark_gray>⚙");
        return Map.of(
                "default_status", current == ShopSortMode.DEFAULT ? active : inactive,
                "name_asc_status", current == ShopSortMode.NAME_ASC ? active : inactive,
                "name_desc_status", current == ShopSortMode.NAME_DESC ? active : inactive,
                "price_low_status", current == ShopSortMode.PRICE_LOW ? active : inactive,
                "price_high_status", current == ShopSortMode.PRICE_HIGH ? active : inactive
        );
    }

    /**
     * Searches the map's values by equality.
     */
    public boolean isShopInventory(Inventory inv) {
        return openInventories.containsValue(inv);
    }

    /**
     * Clears all six per-player maps, including the sort mode and the saved main-menu page.
     */
    public void handleClose(Player player) {
        openInventories.remove(player);
        playerCurrentCategory.remove(player);
        playerCurrentPage.remove(player);
        playerSearchQuery.remove(player);
        playerPreviousMainMenuPage.remove(player);
        playerSortModes.remove(player);
    }

    /**
     * Compares only against the configured slot; it does not check which view is open.
     */
    public boolean isSearchButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "search");
    }

    public String getCurrentSearchQuery(Player player) {
        return playerSearchQuery.get(player);
    }

    /**
     * True only while the "search" marker is the recorded category.
     */
    public boolean isInSearchMode(Player player) {
        return "search".equals(playerCurrentCategory.get(player));
    }

    public boolean isSortButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "sort");
    }

    public boolean isSellNavButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "sell-menu");
    }

    public boolean isCloseButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "close");
    }

    public boolean isLogsButton(int slot) {
        return false;
    }

    public boolean isFavoritesButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "favorites");
    }

    public boolean isBackButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "back");
    }

    public boolean isPreviousPageButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "previous-page");
    }

    public boolean isNextPageButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "next-page");
    }

    public boolean isBalanceDisplay(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("shop", "balance");
    }

    /**
     * Same test as isCategoryItem: the category slot area holds both main-menu icons and listed
     * items.
     */
    public boolean isShopItem(int slot) {
        // Check if slot is in category items area
        return plugin.getGUIConfigManager().getCategorySlots().contains(slot);
    }

    public boolean isCategoryItem(int slot) {
        // Check if slot is in category items area
        return plugin.getGUIConfigManager().getCategorySlots().contains(slot);
    }

    public String getCurrentCategory(Player player) {
        return playerCurrentCategory.get(player);
    }

    public int getCurrentPage(Player player) {
        return playerCurrentPage.getOrDefault(player, 1);
    }

    public int getPreviousMainMenuPage(Player player) {
        return playerPreviousMainMenuPage.getOrDefault(player, 1);
    }

    /**
     * Maps a clicked slot of a recorded main-menu inventory to the category name shown there. The
     * owner is found by searching openInventories for this inventory, and the layout is rebuilt
     * for the owner's current page. Returns null for slots outside the category area, for
     * inventories not recorded, and for slots with no category.
     */
    public String getCategoryFromSlot(int slot, Inventory inv) {
        // Get the category slots from the GUI configuration
        List<Integer> categorySlots = plugin.getGUIConfigManager().getCategorySlots();
        if (!categorySlots.contains(slot)) {
            return null;
        }

        // Get the player from the inventory
        Player player = null;
        for (Map.Entry<Player, Inventory> entry : openInventories.entrySet()) {
            if (entry.getValue().equals(inv)) {
                player = entry.getKey();
                break;
            }
        }
        if (player == null) {
            return null;
        }

        // Use main menu pagination, not category pagination
        int currentPage = getCurrentPage(player);
        if (currentPage < 1) {
            currentPage = 1;
        }

        // If the slot list repeats a slot, the first index wins.
        int slotIndex = categorySlots.indexOf(slot);
        if (slotIndex == -1) {
            return null;
        }

        Map<Integer, String> pageCategories = getMainMenuCategoryLayout(player)
                .getOrDefault(currentPage, Collections.emptyMap());

        if (pageCategories.containsKey(slotIndex)) {
            String categoryName = pageCategories.get(slotIndex);
            plugin.debug("Found category " + categoryName + " at slot " + slot + " on page " + currentPage);
            return categoryName;
        }

        plugin.debug("No category found at slot " + slot + " on page " + currentPage);
        return null;
    }

    /**
     * Resolves an item key in a fixed order: spawner keys through the hook, then "custom:" keys,
     * then material names. Returns null when the key does not resolve, or when the entry is
     * unavailable or unpriced and unpriced items are hidden.
     */
    private ShopDisplayEntry buildShopDisplayEntry(String itemKey) {
        if (plugin.getSmartSpawnerHook() != null && plugin.getSmartSpawnerHook().isSpawnerEntry(itemKey)) {
            // Spawner entries need the hook to be available and the key supported; otherwise they
            // are not shown.
            if (!plugin.getSmartSpawnerHook().isAvailable() || !plugin.getSmartSpawnerHook().isSupportedEntry(itemKey)) {
                return null;
            }

            ItemStack template = plugin.getSmartSpawnerHook().createSpawnerItem(itemKey);
            if (template == null) {
                return null;
            }
            // Every spawner variant uses the SPAWNER material's buy price and currency, and its
            // sell price is fixed at 0.
            double buyPrice = plugin.getShopManager().getBuyPrice(Material.SPAWNER);
            if (buyPrice <= 0 && !plugin.getShopManager().shouldShowUnpricedItems()) {
                return null;
            }
            String buyCurrency = plugin.getShopManager().getBuyCurrency(Material.SPAWNER);
            // A blank per-item currency falls back to the shop's default buy currency.
            if (buyCurrency == null || buyCurrency.isBlank()) {
                buyCurrency = plugin.getShopManager().getBuyCurrency();
            }

            String searchName = plugin.getSmartSpawnerHook().getDisplayName(itemKey);
            // The normalized key is the id, so search deduplicates spawner keys written in
            // different forms.
            return new ShopDisplayEntry(
                    plugin.getSmartSpawnerHook().normalizeEntry(itemKey),
                    template,
                    buyPrice,
                    0.0,
                    buyCurrency,
                    buyCurrency,
                    true,
                    searchName
            );
        }

        if (plugin.getShopManager().isCustomItemKey(itemKey)) {
            // The id is the text after the "custom:" prefix, e.g. "custom:ruby_sword" gives
            // "ruby_sword".
            String customId = itemKey.substring("custom:".length());
            CustomShopItem custom = plugin.getShopManager().getCustomItem(customId);
            if (custom == null) {
                return null;
            }

            // Cloned so the stored template keeps its amount and meta. Custom entries are not
            // filtered by price.
            ItemStack template = custom.getTemplate().clone();
            template.setAmount(1);
            String searchName = resolveItemName(template, customId);
            return new ShopDisplayEntry(
                    "custom:" + custom.getId(),
                    template,
                    custom.getBuyPrice(),
                    custom.getSellPrice(),
                    custom.getCurrency(),
                    custom.getCurrency(),
                    true,
                    searchName
            );
        }

        Material material = ValidationUtil.resolveMaterial(itemKey);
        if (material == null) {
            return null;
        }

        // Buy price comes from the shop manager and sell price from the price manager, and each
        // has its own currency source.
        double buyPrice = plugin.getShopManager().getBuyPrice(material);
        double sellPrice = plugin.getPriceManager().getPrice(material);
        if (buyPrice <= 0 && !plugin.getShopManager().shouldShowUnpricedItems()) {
            return null;
        }

        ItemStack base = new ItemStack(material);
        return new ShopDisplayEntry(
                material.name(),
                base,
                buyPrice,
                sellPrice,
                plugin.getShopManager().getBuyCurrency(material),
                plugin.getPriceManager().getItemCurrency(material),
                false,
                formatMaterialName(material)
        );
    }

    /**
     * Follows the same resolution order as buildShopDisplayEntry but ignores hook availability and
     * prices. It only tells unknown keys apart from filtered ones.
     */
    private boolean isKnownShopEntry(String itemKey) {
        if (plugin.getSmartSpawnerHook() != null && plugin.getSmartSpawnerHook().isSpawnerEntry(itemKey)) {
            return plugin.getSmartSpawnerHook().isSupportedEntry(itemKey);
        }
        if (plugin.getShopManager().isCustomItemKey(itemKey)) {
            String customId = itemKey.substring("custom:".length());
            return plugin.getShopManager().getCustomItem(customId) != null;
        }
        return ValidationUtil.resolveMaterial(itemKey) != null;
    }

    /**
     * Returns the display name as plain text, without formatting. It falls back when there is no
     * meta, no display name, or only whitespace.
     */
    private String resolveItemName(ItemStack item, String fallback) {
        if (item == null || !item.hasItemMeta()) {
            return fallback;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.displayName() == null) {
            return fallback;
        }
        String plain = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        return plain.isBlank() ? fallback : plain;
    }

    /**
     * Replaces each "{key}" token with its value, and null values become empty. In each value a
     * ".00" right after a digit and not followed by a digit is removed. For example, "1,250.00
     * coins" becomes "1,250 coins", while "3.005" is unchanged. Null text or a null map is
     * returned as given.
     */
    private String replacePlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            value = value.replaceAll("(?<=\\d)\\.00(?=\\D|$)", "");
            result = result.replace("{" + entry.getKey() + "}", value);
        }
        return result;
    }

    /**
     * Does nothing when glass is disabled for this GUI type. A configured slot list fills only
     * those slots that are still empty. Otherwise every empty slot outside the category area and
     * the button slots is filled, so unused category slots on a short page stay empty.
     */
    private void setupGlassPanes(Inventory inv, String guiType) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();

        if (!guiConfig.isGlassPanesEnabled(guiType)) {
            return;
        }

        Material glassMaterial = guiConfig.getGlassPaneMaterial(guiType);
        String glassName = guiConfig.getGlassPaneName(guiType);
        List<Integer> specificSlots = guiConfig.getGlassPaneSlots(guiType);

        ItemStack glassPane = ItemBuilder.createSimpleButton(glassMaterial, glassName,
                List.of(), plugin.getMessageUtil());

        if (!specificSlots.isEmpty()) {
            // Fill specific slots
            for (int slot : specificSlots) {
                if (slot >= 0 && slot < inv.getSize()) {
                    // Only fill if the slot is empty or contains air
                    if (inv.getItem(slot) == null || inv.getItem(slot).getType() == Material.AIR) {
                        inv.setItem(slot, glassPane);
                    }
                }
            }
        } else {
            // Fill all empty slots except relevant GUI elements
            List<Integer> categorySlots = guiConfig.getCategorySlots();
            List<Integer> buttonSlots = getAllButtonSlots(guiType);

            for (int slot = 0; slot < inv.getSize(); slot++) {
                // Only fill if the slot is empty or contains air
                if (inv.getItem(slot) == null || inv.getItem(slot).getType() == Material.AIR) {
                    // Button slots are skipped even when empty, so the balance item placed later
                    // lands on a free slot.
                    if (!categorySlots.contains(slot) && !buttonSlots.contains(slot)) {
                        inv.setItem(slot, glassPane);
                    }
                }
            }
        }
    }

    /**
     * Collects the nine shop button slots; any other GUI type gets an empty list.
     */
    private List<Integer> getAllButtonSlots(String guiType) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        List<Integer> buttonSlots = new ArrayList<>();

        if ("shop".equals(guiType)) {
            buttonSlots.add(guiConfig.getButtonSlot("shop", "back"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "previous-page"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "next-page"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "balance"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "search"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "sort"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "favorites"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "sell-menu"));
            buttonSlots.add(guiConfig.getButtonSlot("shop", "close"));
        }

        // Remove invalid slots (-1 values)
        buttonSlots.removeIf(slot -> slot == -1);
        return buttonSlots;
    }
}
