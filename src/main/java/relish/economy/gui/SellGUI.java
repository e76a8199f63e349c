/*
 * Runs the per-player sell menu. A Session keyed by player UUID ties one inventory to its
 * glass-pane slots and sort mode, and every action first checks that the inventory given is that
 * player's current session inventory. Items sit in the slots that are neither buttons nor panes.
 * summarize prices them per currency through PriceManager, and its result drives both the confirm
 * button's lore and the sale itself. Confirm waits for the account to load, credits each currency,
 * logs it and hands back what was not sold. Closing, quitting and moving to the logs all take the
 * deposited items out of the menu.
 */
package relish.economy.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import relish.economy.RelishEconomy;
import relish.economy.manager.GUIConfigManager;
import relish.economy.model.Currency;
import relish.economy.util.ItemBuilder;
import relish.economy.util.ValidationUtil;

/**
 * Sell menu: a free deposit area above a row of buttons (gui.yml sell-gui). Confirm sells every
 * sellable item at its prices.yml price; everything else goes back to the player.
 */
public class SellGUI {

    /**
     * The menu key passed to GUIConfigManager for button and pane lookups; sortPlaceholders reads
     * the sell-gui.buttons.sort keys directly.
     */
    private static final String GUI = "sell";
    private static final String SHOP_MENU = "shop-menu";
    private static final String LOGS = "logs";
    private static final String SORT = "sort";
    private static final String QUICK_GRAB = "quick-grab";
    private static final String CONFIRM = "confirm";
    private static final String CLOSE = "close";
    /**
     * isButtonSlot checks every entry here, so a button added to this list keeps its slot free of
     * items and panes.
     */
    private static final List<String> BUTTONS = List.of(SHOP_MENU, LOGS, SORT, QUICK_GRAB, CONFIRM, CLOSE);

    private final RelishEconomy plugin;
    /**
     * One session per player. completeSale reaches this map through runTask rather than from the
     * thread that completes the account future.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Declaration order is the cycle order: NAME, then VALUE, then AMOUNT, then back to NAME.
     */
    private enum SellSortMode {
        NAME,
        VALUE,
        AMOUNT
    }

    private static final class Session {
        private final Inventory inventory;
        private final Set<Integer> paneSlots;
        /**
         * Null until the first sort click, so no mode shows as active on a new menu.
         */
        private SellSortMode sortMode;

        private Session(Inventory inventory, Set<Integer> paneSlots) {
            this.inventory = inventory;
            this.paneSlots = paneSlots;
        }
    }

    /** What the items in a menu are worth: totals per currency and the slots they come from. */
    private static final class SaleSummary {
        /**
         * Keyed by canonical currency name in insertion order, so messages and the confirm lore
         * list currencies in the order of the slots where they first appear. itemCounts and
         * unsellableCount count items by amount, not slots.
         */
        private final Map<String, Double> totals = new LinkedHashMap<>();
        private final Map<String, Integer> itemCounts = new LinkedHashMap<>();
        private final Map<String, List<Integer>> slotsByCurrency = new LinkedHashMap<>();
        private final List<Integer> unsellableSlots = new ArrayList<>();
        private int unsellableCount;
    }

    public SellGUI(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    // ==================== Opening ====================

    public void openSellMenu(Player player) {
        reopenSellMenu(player, null);
    }

    /** Opens a fresh sell menu holding the given items (coming back from the transaction logs). */
    public void reopenSellMenu(Player player, ItemStack[] contents) {
        // With selling disabled, any items carried over are handed back instead of being dropped
        // with the menu.
        if (!plugin.getPriceManager().isSellEnabled()) {
            plugin.getMessageUtil().send(player, "sell.disabled");
            giveBack(player, nonEmpty(contents));
            return;
        }

        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        int size = guiConfig.getSellSize();
        Inventory inventory = Bukkit.createInventory(null, size,
                plugin.getMessageUtil().deserialize(guiConfig.getSellTitle()));
        // Pane slots are computed once from the menu size and the config when the menu opens, and
        // kept for the life of the session.
        Session session = new Session(inventory, computePaneSlots(size));

        renderButtons(inventory, session);
        renderGlassPanes(inventory, session);

        List<ItemStack> leftovers = new ArrayList<>();
        // Carried items go only into the deposit area; whatever does not fit is handed back after
        // the menu opens.
        for (ItemStack item : nonEmpty(contents)) {
            ItemStack rest = insert(inventory, depositSlots(inventory, session), item.clone());
            if (rest != null) {
                leftovers.add(rest);
            }
        }
        updateConfirmButton(inventory, session);

        // Opening closes the previous view first; a previous sell menu refunds its own items then.
        player.openInventory(inventory);
        // Stored after openInventory so the closing old menu still finds its own session.
        // sessionFor matches on the inventory, so storing the new session first would leave the
        // old menu's items unreturned.
        sessions.put(player.getUniqueId(), session);
        giveBack(player, leftovers);
        plugin.getGUIConfigManager().playSound(player, "gui", "open");
    }

    // ==================== Lookups used by the listener ====================

    public boolean isSellMenu(Inventory inventory) {
        // Scans every open session, so any player's sell menu is recognised, not only the
        // clicker's.
        return inventory != null && findSession(inventory) != null;
    }

    public boolean hasOpenMenu(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    public boolean isButtonSlot(int slot) {
        for (String button : BUTTONS) {
            if (isButton(slot, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean isShopNavButton(int slot) {
        return isButton(slot, SHOP_MENU);
    }

    public boolean isLogsButton(int slot) {
        return isButton(slot, LOGS);
    }

    public boolean isSortButton(int slot) {
        return isButton(slot, SORT);
    }

    public boolean isQuickGrabButton(int slot) {
        return isButton(slot, QUICK_GRAB);
    }

    public boolean isConfirmButton(int slot) {
        return isButton(slot, CONFIRM);
    }

    public boolean isCloseButton(int slot) {
        return isButton(slot, CLOSE);
    }

    private boolean isButton(int slot, String button) {
        // renderButton treats a negative configured slot as not placed; the slot >= 0 guard keeps
        // slot -1 from matching such a button.
        return slot >= 0 && slot == plugin.getGUIConfigManager().getButtonSlot(GUI, button);
    }

    // ==================== Button actions ====================

    public void cycleSortMode(Player player, Inventory inventory, boolean forward) {
        Session session = sessionFor(player, inventory);
        if (session == null) {
            return;
        }

        // The first click picks NAME going forward or AMOUNT going backward. After that, forward
        // adds 1 and backward adds length−1, which is −1 modulo 3: from NAME, backward gives
        // (0+2)%3 = 2, AMOUNT.
        SellSortMode[] modes = SellSortMode.values();
        if (session.sortMode == null) {
            session.sortMode = forward ? modes[0] : modes[modes.length - 1];
        } else {
            session.sortMode = modes[(session.sortMode.ordinal() + (forward ? 1 : modes.length - 1)) % modes.length];
        }

        // The items came out of these slots, so they all fit back in
        List<ItemStack> items = takeContents(inventory, session);
        items.sort(comparatorFor(session.sortMode));
        // Items go back into all content slots, and insert merges similar stacks, so two stacks of
        // 20 stone come back as one stack of 40.
        List<Integer> slots = contentSlots(inventory, session);
        for (ItemStack item : items) {
            insert(inventory, slots, item);
        }

        renderButton(inventory, SORT, sortPlaceholders(session));
        updateConfirmButton(inventory, session);
        plugin.getGUIConfigManager().playSound(player, "gui", "click");
    }

    /** Moves every sellable item from the player's inventory into the free deposit slots. */
    public void handleQuickGrab(Player player, Inventory inventory) {
        Session session = sessionFor(player, inventory);
        if (session == null) {
            return;
        }

        // Quick grab fills only the deposit area, never the free slots of the button row.
        List<Integer> depositSlots = depositSlots(inventory, session);
        PlayerInventory playerInventory = player.getInventory();
        // Storage contents are the 36 main slots, without armour or off-hand.
        ItemStack[] storage = playerInventory.getStorageContents();
        int moved = 0;

        for (int slot = 0; slot < storage.length; slot++) {
            ItemStack item = storage[slot];
            // saleCurrency also returns null for empty slots, so null entries of the array are
            // skipped here.
            if (saleCurrency(item) == null) {
                continue;
            }

            int before = item.getAmount();
            ItemStack rest = insert(inventory, depositSlots, item.clone());
            int left = rest == null ? 0 : rest.getAmount();
            // When nothing fitted, the player's slot is left as it is. Example: 64 cobblestone
            // with room for 40 leaves 24 in the slot and adds 40 to moved.
            if (left == before) {
                continue;
            }
            moved += before - left;
            // rest is null when the whole stack moved, which clears the player's slot.
            playerInventory.setItem(slot, rest);
        }

        if (moved == 0) {
            plugin.getMessageUtil().send(player, "sell.quick-grab-none");
            plugin.getGUIConfigManager().playSound(player, "gui", "error");
        } else {
            plugin.getMessageUtil().send(player, "sell.quick-grab", Map.of("count", String.valueOf(moved)));
            plugin.getGUIConfigManager().playSound(player, "transaction", "grab");
        }
        updateConfirmButton(inventory, session);
    }

    /** Sells every sellable item in the menu once the player's account is loaded, and gives back the rest. */
    public void handleConfirm(Player player, Inventory inventory) {
        if (!plugin.getPriceManager().isSellEnabled()) {
            plugin.getMessageUtil().send(player, "sell.disabled");
            plugin.getGUIConfigManager().playSound(player, "gui", "error");
            return;
        }
        // The account value itself is not used; waiting only makes sure the account is loaded
        // before balances are read. runTask brings the sale back to the server thread.
        plugin.getAccountManager().getAccount(player.getUniqueId()).thenAccept(account ->
            Bukkit.getScheduler().runTask(plugin, () -> completeSale(player, inventory)));
    }

    private void completeSale(Player player, Inventory inventory) {
        // The menu may have been closed (and refunded) while the account loaded.
        Session session = sessionFor(player, inventory);
        if (session == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Priced again at confirm time rather than taken from the lore, so changes made while the
        // account loaded are included.
        SaleSummary sale = summarize(inventory, session);
        // Unsellable stacks, including whole-number-currency groups worth less than one unit, are
        // removed now and handed back at the end.
        List<ItemStack> returned = takeSlots(inventory, sale.unsellableSlots);

        if (sale.totals.isEmpty()) {
            plugin.getMessageUtil().send(player, "sell.nothing-to-sell");
            plugin.getGUIConfigManager().playSound(player, "gui", "error");
            returnItems(player, returned);
            updateConfirmButton(inventory, session);
            return;
        }

        for (Map.Entry<String, Double> entry : sale.totals.entrySet()) {
            String currencyName = entry.getKey();
            Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
            double total = entry.getValue();
            // itemCounts has an entry for every key of totals, because summarize adds and removes
            // the two together.
            int itemCount = sale.itemCounts.get(currencyName);

            // This currency's items leave the menu before the balance is credited.
            takeSlots(inventory, sale.slotsByCurrency.get(currencyName));

            double oldBalance = plugin.getAccountManager().getBalance(playerId, currencyName);
            plugin.getAccountManager().addBalance(playerId, currencyName, total);
            double newBalance = plugin.getAccountManager().getBalance(playerId, currencyName);

            plugin.getMessageUtil().send(player, "sell.success", Map.of(
                    "amount", currency.format(total),
                    "items", String.valueOf(itemCount)
            ));
            plugin.getMessageUtil().send(player, "sell.balance-old", Map.of("balance", currency.format(oldBalance)));
            plugin.getMessageUtil().send(player, "sell.balance-new", Map.of("balance", currency.format(newBalance)));

            // The logged amount is the balance change that actually happened; no log entry is
            // written when the balance did not rise. Example: old 10, total 2.5, new 12.5 logs
            // 2.5.
            double credited = newBalance - oldBalance;
            if (credited > 0) {
                // Logged after addBalance: the logger works out the old balance as new minus amount.
                plugin.getTransactionLogger().logTransaction(playerId, currencyName, credited, "SELL",
                        "Sold " + itemCount + " item(s) in the sell menu");
            }
        }

        returnItems(player, returned);
        updateConfirmButton(inventory, session);
        plugin.getGUIConfigManager().playSound(player, "transaction", "sell");
    }

    public void handleCancel(Player player, Inventory inventory) {
        // The refund and session removal happen before closeInventory, so a later handleClose for
        // this menu finds no session and does nothing.
        handleClose(player, inventory);
        plugin.getGUIConfigManager().playSound(player, "gui", "close");
        player.closeInventory();
    }

    /** Gives every deposited item back (dropping what does not fit) and ends the session. */
    public void handleClose(Player player, Inventory inventory) {
        Session session = sessionFor(player, inventory);
        if (session == null) {
            return;
        }
        // Removed before the items are given back, so a second close for the same menu finds
        // nothing.
        sessions.remove(player.getUniqueId());
        giveBack(player, takeContents(inventory, session));
    }

    /**
     * Hands the deposited items over to the transaction logs (which give them back or return them
     * through {@link #reopenSellMenu}). The deposit area is emptied, so closing this menu refunds nothing twice.
     */
    public ItemStack[] captureContentsForNavigation(Player player, Inventory inventory) {
        Session session = sessionFor(player, inventory);
        if (session == null) {
            return new ItemStack[0];
        }
        // The logs will not open without the licence: keep the items where they are.
        if (!plugin.getLicenseManager().canUseFeature("transaction_logs")) {
            return new ItemStack[0];
        }

        // The menu is emptied and the confirm button redrawn, so the button shows nothing to sell.
        List<ItemStack> items = takeContents(inventory, session);
        updateConfirmButton(inventory, session);
        return items.toArray(new ItemStack[0]);
    }

    /** On quit: gives back anything still deposited and forgets the player. */
    public void clearSession(Player player) {
        // Removes the player's session whatever inventory they have open.
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            giveBack(player, takeContents(session.inventory, session));
        }
    }

    // ==================== Rendering ====================

    public void updateConfirmButton(Inventory inventory) {
        // Looks the session up by inventory alone, for callers that have no player.
        Session session = findSession(inventory);
        if (session != null) {
            updateConfirmButton(inventory, session);
        }
    }

    private void updateConfirmButton(Inventory inventory, Session session) {
        SaleSummary sale = summarize(inventory, session);

        String value;
        if (sale.totals.isEmpty()) {
            // With nothing sellable, the button shows zero formatted in the price manager's target
            // currency, or a plain "0" when that currency is unknown.
            Currency target = plugin.getCurrencyManager().getCurrency(plugin.getPriceManager().getTargetCurrency());
            value = target != null ? target.format(0) : "0";
        } else {
            // One formatted total per currency, in summary order, separated by a gray comma.
            value = sale.totals.entrySet().stream()
                    .map(entry -> plugin.getCurrencyManager().getCurrency(entry.getKey()).format(entry.getValue()))
                    .collect(Collectors.joining("<gray>, "));
        }
        // Counts only items that would be sold; items left out because they are worth less than
        // one whole unit are in unsellable instead.
        int sellable = sale.itemCounts.values().stream().mapToInt(Integer::intValue).sum();

        renderButton(inventory, CONFIRM, Map.of(
                "value", value,
                "items", String.valueOf(sellable),
                "unsellable", String.valueOf(sale.unsellableCount)
        ));
    }

    private void renderButtons(Inventory inventory, Session session) {
        renderButton(inventory, SHOP_MENU, Map.of());
        renderButton(inventory, LOGS, Map.of());
        renderButton(inventory, SORT, sortPlaceholders(session));
        renderButton(inventory, QUICK_GRAB, Map.of());
        renderButton(inventory, CLOSE, Map.of());
        // The confirm button is drawn by updateConfirmButton once the items are in.
    }

    private void renderButton(Inventory inventory, String button, Map<String, String> placeholders) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        int slot = guiConfig.getButtonSlot(GUI, button);
        // A button whose slot is negative or falls outside the menu, such as 54 in a 54-slot menu,
        // is skipped without any message.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, ItemBuilder.createButton(
                guiConfig.getButtonMaterial(GUI, button),
                guiConfig.getButtonName(GUI, button),
                guiConfig.getButtonLore(GUI, button),
                plugin.getMessageUtil(),
                placeholders
        ));
    }

    private Map<String, String> sortPlaceholders(Session session) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        // Fallback symbols for when gui.yml does not set them.
        String active = guiConfig.getConfigString("sell-gui.buttons.sort.active-symbol", "<white><bold>⚙");
        String inactive = guiConfig.getConfigString("sell-gui.buttons.sort.inactive-symbol", "<dark_gray>⚙");
        return Map.of(
                "name_status", session.sortMode == SellSortMode.NAME ? active : inactive,
                "value_status", session.sortMode == SellSortMode.VALUE ? active : inactive,
                "amount_status", session.sortMode == SellSortMode.AMOUNT ? active : inactive
        );
    }

    private void renderGlassPanes(Inventory inventory, Session session) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        ItemStack pane = ItemBuilder.createSimpleButton(
                guiConfig.getGlassPaneMaterial(GUI),
                guiConfig.getGlassPaneName(GUI),
                List.of(),
                plugin.getMessageUtil()
        );
        for (int slot : session.paneSlots) {
            // Each slot gets its own clone rather than one shared stack.
            inventory.setItem(slot, pane.clone());
        }
    }

    /** Footer-only (or no slots listed): the empty slots of the button row. Otherwise the listed slots. */
    private Set<Integer> computePaneSlots(int size) {
        GUIConfigManager guiConfig = plugin.getGUIConfigManager();
        Set<Integer> slots = new LinkedHashSet<>();
        if (!guiConfig.isGlassPanesEnabled(GUI)) {
            return slots;
        }

        List<Integer> configured = guiConfig.getGlassPaneSlots(GUI);
        // With footer-only set or an empty list, panes fill the last row: size 54 gives slots
        // 45–53. Math.max keeps the start at 0 for a menu smaller than 9 slots.
        if (guiConfig.isSellGlassPaneFooterOnly() || configured.isEmpty()) {
            for (int slot = Math.max(0, size - 9); slot < size; slot++) {
                slots.add(slot);
            }
        } else {
            slots.addAll(configured);
        }
        // Out-of-range slots and button slots are dropped, so panes never cover a button.
        slots.removeIf(slot -> slot < 0 || slot >= size || isButtonSlot(slot));
        return slots;
    }

    // ==================== Contents ====================

    /** Slots above the button row that take items. */
    private List<Integer> depositSlots(Inventory inventory, Session session) {
        // Everything above the last row except buttons and panes: for size 54, the free slots
        // among 0–44.
        return freeSlots(session, inventory.getSize() - 9);
    }

    /** Every slot that may hold a player's item: the deposit area and any free slot of the button row. */
    private List<Integer> contentSlots(Inventory inventory, Session session) {
        // The whole menu except buttons and panes, so this includes any free slots in the button
        // row.
        return freeSlots(session, inventory.getSize());
    }

    private List<Integer> freeSlots(Session session, int end) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < end; slot++) {
            if (!isButtonSlot(slot) && !session.paneSlots.contains(slot)) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private List<ItemStack> takeContents(Inventory inventory, Session session) {
        return takeSlots(inventory, contentSlots(inventory, session));
    }

    private List<ItemStack> takeSlots(Inventory inventory, List<Integer> slots) {
        // Returns clones of the stacks and clears each slot.
        List<ItemStack> items = new ArrayList<>();
        for (int slot : slots) {
            ItemStack item = inventory.getItem(slot);
            if (!isEmpty(item)) {
                items.add(item.clone());
                inventory.setItem(slot, null);
            }
        }
        return items;
    }

    /** Puts the item into the given slots, topping up similar stacks first. Returns what did not fit, or null. */
    private ItemStack insert(Inventory inventory, List<Integer> slots, ItemStack item) {
        // Two passes: first top up similar partial stacks, then fill empty slots with up to one
        // full stack each. Example: 100 of a 64-stack item with one slot holding 50 adds 14 there,
        // then places 64 and 22 in empty slots and returns null. With no empty slot it returns a
        // clone of 86. The item passed in is never changed.
        int remaining = item.getAmount();
        int maxStack = item.getMaxStackSize();

        for (int slot : slots) {
            if (remaining <= 0) {
                break;
            }
            ItemStack existing = inventory.getItem(slot);
            if (!isEmpty(existing) && existing.isSimilar(item) && existing.getAmount() < maxStack) {
                int added = Math.min(maxStack - existing.getAmount(), remaining);
                existing.setAmount(existing.getAmount() + added);
                inventory.setItem(slot, existing);
                remaining -= added;
            }
        }

        for (int slot : slots) {
            if (remaining <= 0) {
                break;
            }
            if (isEmpty(inventory.getItem(slot))) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(maxStack, remaining));
                inventory.setItem(slot, placed);
                remaining -= placed.getAmount();
            }
        }

        if (remaining <= 0) {
            return null;
        }
        ItemStack rest = item.clone();
        rest.setAmount(remaining);
        return rest;
    }

    private SaleSummary summarize(Inventory inventory, Session session) {
        SaleSummary sale = new SaleSummary();
        // Each stack is worth its unit price times its amount: 32 wheat at 0.25 is 8.0.
        for (int slot : contentSlots(inventory, session)) {
            ItemStack item = inventory.getItem(slot);
            if (isEmpty(item)) {
                continue;
            }

            String currencyName = saleCurrency(item);
            if (currencyName == null) {
                sale.unsellableSlots.add(slot);
                sale.unsellableCount += item.getAmount();
                continue;
            }

            double value = plugin.getPriceManager().getPrice(item.getType()) * item.getAmount();
            sale.totals.merge(currencyName, value, Double::sum);
            sale.itemCounts.merge(currencyName, item.getAmount(), Integer::sum);
            sale.slotsByCurrency.computeIfAbsent(currencyName, key -> new ArrayList<>()).add(slot);
        }

        // A currency without decimals credits whole units only; items worth less than one unit are not sold.
        for (String currencyName : new ArrayList<>(sale.totals.keySet())) {
            Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
            if (currency.isDecimalsEnabled()) {
                continue;
            }
            double whole = Math.floor(sale.totals.get(currencyName));
            if (whole > 0) {
                sale.totals.put(currencyName, whole);
                continue;
            }
            sale.totals.remove(currencyName);
            List<Integer> slots = sale.slotsByCurrency.remove(currencyName);
            sale.unsellableSlots.addAll(slots);
            sale.unsellableCount += sale.itemCounts.remove(currencyName);
        }
        return sale;
    }

    /**
     * The currency an item sells for, or null when it cannot be sold here: no price, a blocked item,
     * physical currency, a vault item, or a price in a currency that does not exist.
     */
    private String saleCurrency(ItemStack item) {
        // Physical currency and vault items are excluded before any price check, so they are never
        // sold even when their material has a price.
        if (isEmpty(item)) {
            return null;
        }
        if (plugin.getPhysicalCurrencyManager().isPhysicalCurrency(item)) {
            return null;
        }
        if (plugin.getVaultGUI().isVaultItem(item)) {
            return null;
        }

        Material material = item.getType();
        if (!plugin.getPriceManager().isSellable(material)) {
            return null;
        }

        // Returns the name from the Currency object rather than the prices.yml string, so summary
        // keys match the names the currency manager uses.
        Currency currency = plugin.getCurrencyManager().getCurrency(plugin.getPriceManager().getItemCurrency(material));
        return currency != null ? currency.getName() : null;
    }

    private Comparator<ItemStack> comparatorFor(SellSortMode mode) {
        // NAME sorts by formatted material name without regard to case, larger stacks first on
        // ties. VALUE puts the highest stack value first, then sorts by name. AMOUNT puts the
        // largest stacks first, then sorts by name.
        Comparator<ItemStack> byName = Comparator.comparing(
                (ItemStack item) -> ValidationUtil.formatMaterialName(item.getType()), String.CASE_INSENSITIVE_ORDER);
        Comparator<ItemStack> byAmount = Comparator.comparingInt(ItemStack::getAmount).reversed();
        return switch (mode) {
            case NAME -> byName.thenComparing(byAmount);
            case VALUE -> Comparator.comparingDouble(this::stackValue).reversed().thenComparing(byName);
            case AMOUNT -> byAmount.thenComparing(byName);
        };
    }

    private double stackValue(ItemStack item) {
        // Unsellable stacks count as 0.0, so VALUE sorting puts them last.
        return saleCurrency(item) == null ? 0.0 : plugin.getPriceManager().getPrice(item.getType()) * item.getAmount();
    }

    // ==================== Helpers ====================

    private Session sessionFor(Player player, Inventory inventory) {
        Session session = sessions.get(player.getUniqueId());
        // A stale inventory, or one that is not this player's current menu, gives null, and
        // callers then do nothing.
        return session != null && session.inventory.equals(inventory) ? session : null;
    }

    private Session findSession(Inventory inventory) {
        for (Session session : sessions.values()) {
            if (session.inventory.equals(inventory)) {
                return session;
            }
        }
        return null;
    }

    private void returnItems(Player player, List<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }
        // Unlike giveBack, also tells the player how many items came back.
        int count = items.stream().mapToInt(ItemStack::getAmount).sum();
        giveBack(player, items);
        plugin.getMessageUtil().send(player, "sell.returned", Map.of("count", String.valueOf(count)));
    }

    private void giveBack(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            // addItem returns what did not fit, and that is dropped at the player's location.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
            leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }

    /**
     * A null array gives an empty list; the stacks are not cloned here.
     */
    private List<ItemStack> nonEmpty(ItemStack[] contents) {
        List<ItemStack> items = new ArrayList<>();
        if (contents != null) {
            for (ItemStack item : contents) {
                if (!isEmpty(item)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private boolean isEmpty(ItemStack item) {
        // A stack counts as empty when it is null, air, or has an amount of zero or less.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
