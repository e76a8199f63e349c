/*
 * Shows one player's transaction history to a viewer as a paged, sortable chest inventory, and
 * sends the viewer back to the place the log was opened from. Every open, page turn and sort
 * change goes through openInternal. It fetches the total count and one page of entries from the
 * database at the same time, clamps the page to the real page count, then fills the inventory on
 * the main server thread with entry items, configured buttons and filler panes. Per-viewer state
 * (inventory, target, pages, sort mode, origin) lives in maps keyed by Player, written when the
 * inventory opens and cleared in handleClose. When the log was opened from the sell menu, the held
 * sell items go back to the player on close unless restorePrevious is reopening that menu.
 */
package relish.economy.gui;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import relish.economy.RelishEconomy;
import relish.economy.manager.GUIConfigManager;
import relish.economy.model.Currency;
import relish.economy.model.TransactionEntry;
import relish.economy.model.TransactionSortMode;
import relish.economy.util.ItemBuilder;

public class TransactionLogGUI {

    /**
     * Renders entry timestamps as year-month-day and 24-hour time to the second, for the entry
     * lore placeholder.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final RelishEconomy plugin;
    /**
     * These per-viewer maps are keyed by the Player object, not its UUID. Each gets an entry only
     * once a log inventory has opened, and handleClose removes the viewer from all seven together.
     */
    private final Map<Player, Inventory> openInventories = new HashMap<>();
    private final Map<Player, UUID> viewedPlayers = new HashMap<>();
    private final Map<Player, String> viewedNames = new HashMap<>();
    private final Map<Player, Integer> currentPages = new HashMap<>();
    private final Map<Player, Integer> totalPages = new HashMap<>();
    private final Map<Player, LogSortMode> sortModes = new HashMap<>();
    private final Map<Player, NavigationState> navigationStates = new HashMap<>();
    /**
     * Holds viewers who are being sent back by restorePrevious. handleClose consumes this mark, so
     * sell items are not returned to the player while the same array is being passed back to the
     * sell menu.
     */
    private final Set<UUID> restoringPlayers = new HashSet<>();

    public TransactionLogGUI(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Shows the viewer's own history from page 1 with a command origin, so the back button only
     * closes. Nothing opens unless the license manager grants the "transaction_logs" feature.
     */
    public void open(Player viewer) {
        if (!plugin.getLicenseManager().checkFeatureAccess(viewer, "transaction_logs")) {
            return;
        }
        openInternal(viewer, viewer.getUniqueId(), viewer.getName(), 1, NavigationState.command(), true);
    }

    /**
     * Keeps the viewer's stored origin if one exists, so a log opened over another log keeps its
     * back target; otherwise it falls back to a command origin.
     */
    public void open(Player viewer, UUID targetId, String targetName, int page) {
        if (!plugin.getLicenseManager().checkFeatureAccess(viewer, "transaction_logs")) {
            return;
        }
        openInternal(viewer, targetId, targetName, page, navigationStates.getOrDefault(viewer, NavigationState.command()), true);
    }

    /**
     * Captures the shop's category and page, and its query only while in search mode, so
     * restorePrevious can reopen the same shop view.
     */
    public void openFromShop(Player viewer) {
        if (!plugin.getLicenseManager().checkFeatureAccess(viewer, "transaction_logs")) {
            return;
        }
        String category = plugin.getShopGUI().getCurrentCategory(viewer);
        int page = plugin.getShopGUI().getCurrentPage(viewer);
        String query = plugin.getShopGUI().isInSearchMode(viewer) ? plugin.getShopGUI().getCurrentSearchQuery(viewer) : null;
        openInternal(viewer, viewer.getUniqueId(), viewer.getName(), 1, NavigationState.shop(category, query, page), true);
    }

    /**
     * The navigation state keeps this array by reference. It is either given back item by item on
     * close or handed to the sell menu on back.
     */
    public void openFromSell(Player viewer, ItemStack[] sellContents) {
        if (!plugin.getLicenseManager().checkFeatureAccess(viewer, "transaction_logs")) {
            return;
        }
        openInternal(viewer, viewer.getUniqueId(), viewer.getName(), 1, NavigationState.sell(sellContents), true);
    }

    private void openInternal(Player viewer, UUID targetId, String targetName, int page,
                              NavigationState navigationState, boolean playSound) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        // Page size is the number of configured entry slots, floored at 1 so the page count
        // division and the offset never use zero.
        int pageSize = Math.max(1, guiConfig.getCategorySlots().size());
        int safePage = Math.max(1, page);
        // The sort mode is read before any async work, so both queries use the mode in force at
        // call time.
        TransactionSortMode sortMode = getSortMode(viewer).toTransactionSortMode();

        CompletableFuture<Integer> countFuture = plugin.getDatabase().getTransactionCount(targetId);
        // The offset is (page - 1) * pageSize, e.g. page 3 with 28 slots skips 56 rows.
        CompletableFuture<List<TransactionEntry>> entriesFuture = plugin.getDatabase()
            .getTransactions(targetId, pageSize, (safePage - 1) * pageSize, sortMode);

        // Both queries run concurrently, and this callback runs on whichever thread completes
        // them, so no inventory work is done here directly.
        CompletableFuture.allOf(countFuture, entriesFuture).thenAccept(unused -> {
            int totalEntries = countFuture.join();
            // Example: 45 entries with 28 slots gives ceil(1.607) = 2 pages; 0 entries still gives
            // 1 page, so the title never reads "of 0".
            int resolvedTotalPages = Math.max(1, (int) Math.ceil((double) totalEntries / pageSize));
            // A page past the end is pulled back to the last one, e.g. page 5 of 2 becomes page 2.
            int resolvedPage = Math.min(safePage, resolvedTotalPages);

            CompletableFuture<List<TransactionEntry>> finalEntriesFuture;
            // The first fetch used the unclamped offset, which for a page past the end returns no
            // rows, so the clamped page is queried again with its own offset.
            if (resolvedPage != safePage) {
                finalEntriesFuture = plugin.getDatabase()
                    .getTransactions(targetId, pageSize, (resolvedPage - 1) * pageSize, sortMode);
            } else {
                // allOf has already completed here, so this join returns at once without blocking.
                finalEntriesFuture = CompletableFuture.completedFuture(entriesFuture.join());
            }

            // Building and opening the inventory is scheduled onto the main server thread. The
            // viewer may have logged out while the queries ran, in which case nothing is shown.
            finalEntriesFuture.thenAccept(entries -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (!viewer.isOnline()) {
                    return;
                }

                Inventory inventory = Bukkit.createInventory(
                    null,
                    guiConfig.getLogsSize(),
                    plugin.getMessageUtil().deserialize(buildTitle(guiConfig.getLogsTitle(), targetName, resolvedPage, resolvedTotalPages))
                );

                // Order matters: entries and buttons go in first, because the glass pane step only
                // fills slots that are still empty.
                setupEntries(inventory, entries);
                setupButtons(viewer, inventory, targetName, entries.size(), resolvedPage, resolvedTotalPages, navigationState);
                setupGlassPanes(inventory);

                // Saves the clamped page, the page total, the target and the origin for this
                // viewer, so the paging, sort and back methods redraw from them.
                openInventories.put(viewer, inventory);
                viewedPlayers.put(viewer, targetId);
                viewedNames.put(viewer, targetName);
                currentPages.put(viewer, resolvedPage);
                totalPages.put(viewer, resolvedTotalPages);
                navigationStates.put(viewer, navigationState);

                viewer.openInventory(inventory);
                // Page turns and sort changes pass false, so only a fresh open plays the sound.
                if (playSound) {
                    playSound(viewer, "gui", "open");
                }
            })).exceptionally(ex -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (viewer.isOnline()) {
                        plugin.getMessageUtil().send(viewer, "logs.failed");
                    }
                });
                plugin.getLogger().severe("Failed to load transaction history page " + resolvedPage + " for " + targetName + ": " + ex.getMessage());
                return null;
            });
        }).exceptionally(ex -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (viewer.isOnline()) {
                    plugin.getMessageUtil().send(viewer, "logs.failed");
                }
            });
            plugin.getLogger().severe("Failed to load transaction history for " + targetName + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Entries fill the configured slots in list order. Any entry beyond the slot count is dropped,
     * which cannot happen with pages sized to the slot count.
     */
    private void setupEntries(Inventory inventory, List<TransactionEntry> entries) {
        List<Integer> slots = plugin.getGUIConfigManager().getCategorySlots();

        if (entries.isEmpty()) {
            // The empty marker uses the eleventh configured slot (index 10), or the last one if
            // fewer exist, e.g. 7 slots gives index 6. Raw slot 22 is used when none are
            // configured.
            int emptySlot = slots.isEmpty() ? 22 : slots.get(Math.min(10, slots.size() - 1));
            inventory.setItem(emptySlot, ItemBuilder.createButton(
                Material.PAPER,
                plugin.getGUIConfigManager().getLogsEmptyName(),
                plugin.getGUIConfigManager().getLogsEmptyLore(),
                plugin.getMessageUtil(),
                Map.of()
            ));
            return;
        }

        for (int i = 0; i < entries.size() && i < slots.size(); i++) {
            inventory.setItem(slots.get(i), buildEntryItem(entries.get(i)));
        }
    }

    private ItemStack buildEntryItem(TransactionEntry entry) {
        // A null or blank reason shows as "No reason provided".
        String reason = entry.reason() != null && !entry.reason().isBlank()
            ? entry.reason()
            : "No reason provided";

        // Amount and both balances go through formatAmount, so balances also carry a leading + or
        // - sign.
        return ItemBuilder.createButton(
            materialFor(entry.type()),
            plugin.getGUIConfigManager().getLogsEntryName(),
            plugin.getGUIConfigManager().getLogsEntryLore(),
            plugin.getMessageUtil(),
            Map.of(
                "type", formatType(entry.type()),
                "currency", entry.currency(),
                "currency_display", formatCurrencyDisplay(entry.currency()),
                "amount", formatAmount(entry.currency(), entry.amount()),
                "old_balance", formatAmount(entry.currency(), entry.oldBalance()),
                "new_balance", formatAmount(entry.currency(), entry.newBalance()),
                "reason", reason,
                "timestamp", entry.timestamp().format(TIMESTAMP_FORMAT)
            )
        );
    }

    private void setupButtons(Player viewer, Inventory inventory, String playerName, int shownEntries,
                              int currentPage, int totalPageCount, NavigationState navigationState) {
        // Each button is placed only if its configured slot fits the inventory. The map supplies
        // the placeholders for its name and lore.
        setButton(inventory, "back", Map.of("back_target", navigationState.backLabel()));
        // The previous and next labels are clamped to 1 and to the page total. Example: page 1 of
        // 3 shows previous 1 and next 2.
        setButton(inventory, "previous-page", Map.of("previous_page", String.valueOf(Math.max(1, currentPage - 1))));
        setButton(inventory, "sort", buildSortPlaceholders(viewer));
        setButton(inventory, "summary", Map.of(
            "player", playerName,
            "page", String.valueOf(currentPage),
            "total_pages", String.valueOf(totalPageCount),
            "entry_count", String.valueOf(shownEntries)
        ));
        setButton(inventory, "next-page", Map.of("next_page", String.valueOf(Math.min(totalPageCount, currentPage + 1))));
        setButton(inventory, "close", Map.of());
    }

    private void setButton(Inventory inventory, String button, Map<String, String> placeholders) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        int slot = guiConfig.getButtonSlot("logs", button);
        // A negative or too-large slot skips the button silently, so a layout can leave a button
        // out.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }

        inventory.setItem(slot, ItemBuilder.createButton(
            guiConfig.getButtonMaterial("logs", button),
            guiConfig.getButtonName("logs", button),
            guiConfig.getButtonLore("logs", button),
            plugin.getMessageUtil(),
            placeholders
        ));
    }

    private void setupGlassPanes(Inventory inventory) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        if (!guiConfig.isGlassPanesEnabled("logs")) {
            return;
        }

        ItemStack pane = ItemBuilder.createSimpleButton(
            guiConfig.getGlassPaneMaterial("logs"),
            guiConfig.getGlassPaneName("logs"),
            List.of(),
            plugin.getMessageUtil()
        );

        // Configured pane slots take priority. Without them, every slot that is empty and is
        // neither an entry slot nor a button slot gets a pane, so unused entry slots on a short
        // page stay empty.
        List<Integer> slots = new ArrayList<>(guiConfig.getGlassPaneSlots("logs"));
        if (slots.isEmpty()) {
            List<Integer> itemSlots = guiConfig.getCategorySlots();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (!itemSlots.contains(slot) && !isButtonSlot(slot) && isEmpty(inventory.getItem(slot))) {
                    inventory.setItem(slot, pane);
                }
            }
            return;
        }

        for (int slot : slots) {
            // Configured slots get a pane only when in range and still empty, so entries and
            // buttons are never covered.
            if (slot >= 0 && slot < inventory.getSize() && isEmpty(inventory.getItem(slot))) {
                inventory.setItem(slot, pane);
            }
        }
    }

    /**
     * Compares against all six configured button slots, including any that setButton skipped as
     * out of range.
     */
    private boolean isButtonSlot(int slot) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        return slot == guiConfig.getButtonSlot("logs", "back")
            || slot == guiConfig.getButtonSlot("logs", "previous-page")
            || slot == guiConfig.getButtonSlot("logs", "sort")
            || slot == guiConfig.getButtonSlot("logs", "summary")
            || slot == guiConfig.getButtonSlot("logs", "next-page")
            || slot == guiConfig.getButtonSlot("logs", "close");
    }

    private boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    /**
     * Uses plain literal replacement before the title is deserialized, so the player name goes
     * into the markup string as written.
     */
    private String buildTitle(String baseTitle, String playerName, int page, int totalPageCount) {
        return baseTitle
            .replace("{player}", playerName)
            .replace("{page}", String.valueOf(page))
            .replace("{total_pages}", String.valueOf(totalPageCount));
    }

    /**
     * Matches the type without regard to case. A null type gives paper and an unknown type gives a
     * book.
     */
    private Material materialFor(String type) {
        if (type == null) {
            return Material.PAPER;
        }

        return switch (type.toUpperCase()) {
            case "SHOP_BUY" -> Material.CHEST;
            case "SELL", "COMPOSTER_SELL" -> Material.EMERALD;
            case "PAY", "PAY_SEND", "PAY_RECEIVE" -> Material.PAPER;
            case "DEPOSIT" -> Material.PAPER;
            case "WITHDRAW" -> Material.GOLD_NUGGET;
            case "EXCHANGE" -> Material.AMETHYST_SHARD;
            case "ADMIN_GIVE", "ADMIN_TAKE", "ADMIN_SET" -> Material.REDSTONE;
            default -> Material.BOOK;
        };
    }

    /**
     * Every result starts with a sign. For an unknown currency it uses two decimals in the root
     * locale and strips a trailing ".00": 12.5 gives "+12.50" and -3.0 gives "-3". A known
     * currency formats the absolute value its own way.
     */
    private String formatAmount(String currencyName, double amount) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null) {
            String formatted = String.format(Locale.ROOT, "%s%.2f", amount >= 0 ? "+" : "-", Math.abs(amount));
            if (formatted.endsWith(".00")) {
                formatted = formatted.substring(0, formatted.length() - 3);
            }
            return formatted;
        }

        return (amount >= 0 ? "+" : "-") + currency.format(Math.abs(amount));
    }

    /**
     * A known currency shows as colour, symbol, a space, display name and a reset tag. An unknown
     * one shows its raw name in white.
     */
    private String formatCurrencyDisplay(String currencyName) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null) {
            return "<white>" + currencyName;
        }

        return currency.getColor() + currency.getSymbol() + " " + currency.getDisplayName() + "<reset>";
    }

    /**
     * Example: "ADMIN_GIVE" becomes "Admin Give". A null or blank type becomes "Transaction".
     */
    private String formatType(String rawType) {
        if (rawType == null || rawType.isBlank()) {
            return "Transaction";
        }

        return toTitleCase(rawType.replace('_', ' '));
    }

    /**
     * Lowercases the text, splits it on single spaces and skips empty pieces, so repeated spaces
     * collapse into one; then it uppercases the first letter of each word.
     */
    private String toTitleCase(String value) {
        String[] parts = value.toLowerCase().split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Matches only log inventories this class opened whose viewer has not passed through
     * handleClose yet.
     */
    public boolean isTransactionLogInventory(Inventory inventory) {
        return openInventories.containsValue(inventory);
    }

    public boolean isBackButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("logs", "back");
    }

    public boolean isPreviousPageButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("logs", "previous-page");
    }

    public boolean isSortButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("logs", "sort");
    }

    public boolean isNextPageButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("logs", "next-page");
    }

    public boolean isCloseButton(int slot) {
        return slot == plugin.getGUIConfigManager().getButtonSlot("logs", "close");
    }

    /**
     * Entry slots and the summary slot show information only.
     */
    public boolean isDisplaySlot(int slot) {
        return plugin.getGUIConfigManager().getCategorySlots().contains(slot)
            || slot == plugin.getGUIConfigManager().getButtonSlot("logs", "summary");
    }

    /**
     * Defaults to 1 when the viewer has no log open, and getTotalPages does the same.
     */
    public int getCurrentPage(Player player) {
        return currentPages.getOrDefault(player, 1);
    }

    public int getTotalPages(Player player) {
        return totalPages.getOrDefault(player, 1);
    }

    /**
     * Returns null when the viewer has no log open, and getViewedPlayerName does the same.
     */
    public UUID getViewedPlayer(Player player) {
        return viewedPlayers.get(player);
    }

    public String getViewedPlayerName(Player player) {
        return viewedNames.get(player);
    }

    public void handleClose(Player player) {
        NavigationState state = navigationStates.get(player);
        // The restoring mark is removed first, on every close, so it never outlives one close even
        // when the origin is not the sell menu.
        if (!restoringPlayers.remove(player.getUniqueId())
            && state != null
            && state.type == SourceType.SELL
            && state.sellContents != null) {
            for (ItemStack item : state.sellContents) {
                if (item != null && item.getType() != Material.AIR) {
                    // Each item is cloned before it is added. addItem returns what did not fit,
                    // and that is dropped at the player's feet.
                    java.util.Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
                    for (ItemStack drop : leftover.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), drop);
                    }
                }
            }
        }
        // Clearing sortModes here means the next open starts at newest first again.
        openInventories.remove(player);
        viewedPlayers.remove(player);
        viewedNames.remove(player);
        currentPages.remove(player);
        totalPages.remove(player);
        sortModes.remove(player);
        navigationStates.remove(player);
    }

    /**
     * Redraws the same target at the same page number with the new order, without the open sound.
     * The rows on that page change with the sort.
     */
    public void cycleSortMode(Player player, boolean forward) {
        LogSortMode next = forward ? getSortMode(player).next() : getSortMode(player).previous();
        sortModes.put(player, next);
        openInternal(player, getViewedPlayer(player), getViewedPlayerName(player), getCurrentPage(player),
            navigationStates.getOrDefault(player, NavigationState.command()), false);
    }

    public void restorePrevious(Player player) {
        NavigationState state = navigationStates.getOrDefault(player, NavigationState.command());
        // The viewer is marked before switching menus, so the close of the log inventory does not
        // return sell items that are being handed to the sell menu.
        restoringPlayers.add(player.getUniqueId());

        switch (state.type) {
            case COMMAND -> player.closeInventory();
            // A search query takes priority over a category, and the main menu is the fallback,
            // each at the stored shop page.
            case SHOP -> {
                if (state.query != null) {
                    plugin.getShopGUI().openSearch(player, state.query, state.page);
                } else if (state.category != null) {
                    plugin.getShopGUI().openCategory(player, state.category, state.page);
                } else {
                    plugin.getShopGUI().openMainMenu(player, state.page);
                }
            }
            case SELL -> plugin.getSellGUI().reopenSellMenu(player, state.sellContents);
        }
    }

    /**
     * Does nothing on the first page; otherwise it reloads one page back, keeping the target, sort
     * and origin.
     */
    public void goToPreviousPage(Player player) {
        int page = getCurrentPage(player);
        if (page <= 1) {
            return;
        }
        openInternal(player, getViewedPlayer(player), getViewedPlayerName(player), page - 1,
            navigationStates.getOrDefault(player, NavigationState.command()), false);
    }

    public void goToNextPage(Player player) {
        int page = getCurrentPage(player);
        // The check uses the stored page total. If entries shrank since then, openInternal clamps
        // the requested page.
        if (page >= getTotalPages(player)) {
            return;
        }
        openInternal(player, getViewedPlayer(player), getViewedPlayerName(player), page + 1,
            navigationStates.getOrDefault(player, NavigationState.command()), false);
    }

    /**
     * Newest first applies whenever no mode has been chosen, including after the log was closed.
     */
    private LogSortMode getSortMode(Player player) {
        return sortModes.getOrDefault(player, LogSortMode.NEWEST);
    }

    /**
     * Each of the four status placeholders gets the active symbol for the current mode and the
     * inactive one otherwise. Both symbols come from config, with built-in defaults.
     */
    private Map<String, String> buildSortPlaceholders(Player player) {
        LogSortMode current = getSortMode(player);
        String active = plugin.getGUIConfigManager().getConfigString("logs-gui.buttons.sort.active-symbol", "<white><bold>⚙");
        String inactive = plugin.getGUIConfigManager().getConfigString("logs-gui.buttons.sort.inactive-symbol", "<dark_gray>⚙");
        return Map.of(
            "newest_status", current == LogSortMode.NEWEST ? active : inactive,
            "oldest_status", current == LogSortMode.OLDEST ? active : inactive,
            "highest_status", current == LogSortMode.HIGHEST_AMOUNT ? active : inactive,
            "lowest_status", current == LogSortMode.LOWEST_AMOUNT ? active : inactive
        );
    }

    /**
     * The sound, volume and pitch come from config by category and action, and play at the
     * player's location.
     */
    private void playSound(Player player, String category, String action) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        Sound sound = guiConfig.getSound(category, action);
        player.playSound(player.getLocation(), sound, guiConfig.getSoundVolume(), guiConfig.getSoundPitch());
    }

    /**
     * Sorting cycles newest, oldest, highest amount, lowest amount, then back to newest; previous
     * walks the same cycle in reverse.
     */
    private enum LogSortMode {
        NEWEST("Newest First"),
        OLDEST("Oldest First"),
        HIGHEST_AMOUNT("Highest Amount"),
        LOWEST_AMOUNT("Lowest Amount");

        @SuppressWarnings("unused")
        private final String displayName;

        LogSortMode(String displayName) {
            this.displayName = displayName;
        }

        private LogSortMode next() {
            return switch (this) {
                case NEWEST -> OLDEST;
                case OLDEST -> HIGHEST_AMOUNT;
                case HIGHEST_AMOUNT -> LOWEST_AMOUNT;
                case LOWEST_AMOUNT -> NEWEST;
            };
        }

        private LogSortMode previous() {
            return switch (this) {
                case NEWEST -> LOWEST_AMOUNT;
                case OLDEST -> NEWEST;
                case HIGHEST_AMOUNT -> OLDEST;
                case LOWEST_AMOUNT -> HIGHEST_AMOUNT;
            };
        }

        /**
         * Maps one to one onto the database sort mode of the same name.
         */
        private TransactionSortMode toTransactionSortMode() {
            return switch (this) {
                case OLDEST -> TransactionSortMode.OLDEST;
                case HIGHEST_AMOUNT -> TransactionSortMode.HIGHEST_AMOUNT;
                case LOWEST_AMOUNT -> TransactionSortMode.LOWEST_AMOUNT;
                case NEWEST -> TransactionSortMode.NEWEST;
            };
        }
    }

    private enum SourceType {
        COMMAND,
        SHOP,
        SELL
    }

    /**
     * An immutable record of where the log was opened from. category, query and page are filled
     * only for a shop origin, and sellContents only for a sell origin.
     */
    private static final class NavigationState {
        private final SourceType type;
        private final String category;
        private final String query;
        private final int page;
        private final ItemStack[] sellContents;

        private NavigationState(SourceType type, String category, String query, int page, ItemStack[] sellContents) {
            this.type = type;
            this.category = category;
            this.query = query;
            this.page = page;
            this.sellContents = sellContents;
        }

        private static NavigationState command() {
            return new NavigationState(SourceType.COMMAND, null, null, 1, null);
        }

        private static NavigationState shop(String category, String query, int page) {
            // The shop page is floored at 1 before it is stored.
            return new NavigationState(SourceType.SHOP, category, query, Math.max(1, page), null);
        }

        private static NavigationState sell(ItemStack[] sellContents) {
            return new NavigationState(SourceType.SELL, null, null, 1, sellContents);
        }

        /**
         * Supplies the back_target placeholder on the back button.
         */
        private String backLabel() {
            return switch (type) {
                case COMMAND -> "Close Logs";
                case SHOP -> "Back to Shop";
                case SELL -> "Back to Sell Menu";
            };
        }
    }
}
