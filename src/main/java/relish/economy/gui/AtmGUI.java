/*
 * Runs a chest-style ATM screen where a player picks a currency and a withdraw amount with buttons
 * or chat, withdraws that amount as physical currency items, and deposits currency items placed in
 * a tray of slots. Each open screen is tracked per player with a Session holding the selected
 * currency and amount, and every change redraws the screen through render, which keeps tray items
 * while rebuilding buttons. Balance reads and changes go through the account manager; the account
 * lookup for deposits and withdrawals completes through a callback, and the inventory and balance
 * work is then scheduled back onto the server thread. Deposits run either from the deposit button
 * or, when manual confirmation is off, automatically after the tray changes. Closing the screen
 * hands tray items back to the player.
 */
package relish.economy.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;
import relish.economy.util.ItemBuilder;

public class AtmGUI {

    /**
     * Shared owner of every manager used here (config, currencies, accounts, physical items,
     * messages, logging, scheduler owner).
     */
    private final RelishEconomy plugin;
    /**
     * Inventory currently shown to each player; an entry exists only between open and handleClose,
     * and async deposit callbacks compare against it to detect a closed or reopened screen.
     */
    private final Map<UUID, Inventory> openInventories = new HashMap<>();
    /**
     * Selected currency and amount per player; entries are never removed here, so a player's
     * choice survives closing and reopening the ATM.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Players whose next chat line should be read as a withdraw amount by submitChatAmount.
     */
    private final Set<UUID> awaitingChatInput = new HashSet<>();

    public AtmGUI(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a fresh inventory on every call, replaces any previous mapping for the player, and
     * keeps an existing session so the earlier currency and amount are shown again.
     */
    public void open(Player player) {
        // Returns without opening anything when the access check for physical_currency fails.
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "physical_currency")) {
            return;
        }

        // Size defaults to 54 (six rows of nine); the configured size must be one the server
        // accepts for chest inventories.
        Inventory inventory = Bukkit.createInventory(
            null,
            plugin.getGUIConfigManager().getConfigInt("atm-gui.size", 54),
            plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString("atm-gui.title", "<#fdb833><bold>ATM"))
        );

        openInventories.put(player.getUniqueId(), inventory);
        // putIfAbsent keeps a session left from an earlier visit or chat prompt instead of
        // resetting it to the default currency and minimum amount.
        sessions.putIfAbsent(player.getUniqueId(), new Session(getDefaultCurrency(), getMinimumTransaction()));
        // Rendering before openInventory means the player never sees an empty frame.
        render(player, inventory);
        player.openInventory(inventory);
        playSound(player, "gui", "open");
    }

    /**
     * Matches against every tracked inventory, so a click handler can recognise any player's ATM
     * screen, not only the clicker's.
     */
    public boolean isAtmInventory(Inventory inventory) {
        return inventory != null && openInventories.containsValue(inventory);
    }

    /**
     * Unconfigured buttons resolve to slot -1, which no real click slot equals.
     */
    public boolean isButtonSlot(int slot) {
        return getButtonSlots().contains(slot);
    }

    public boolean isDepositSlot(int slot) {
        return getDepositSlots().contains(slot);
    }

    public boolean isDepositItem(ItemStack item) {
        return plugin.getPhysicalCurrencyManager().isDepositCurrency(item);
    }

    public boolean isAwaitingChatInput(Player player) {
        return awaitingChatInput.contains(player.getUniqueId());
    }

    /**
     * Left and right clicks on the same button give different steps, e.g. increase-one adds 1 on
     * left click and 16 on right click; the currency button cycles forward on left click and
     * backward on right click.
     */
    public void handleClick(Player player, int slot, boolean rightClick) {
        if (slot == buttonSlot("currency")) {
            cycleCurrency(player, !rightClick);
            return;
        }

        if (slot == buttonSlot("decrease-one")) {
            adjustAmount(player, rightClick ? -16 : -1);
            return;
        }

        if (slot == buttonSlot("decrease-many")) {
            adjustAmount(player, rightClick ? -64 : -8);
            return;
        }

        if (slot == buttonSlot("increase-many")) {
            adjustAmount(player, rightClick ? 64 : 8);
            return;
        }

        if (slot == buttonSlot("increase-one")) {
            adjustAmount(player, rightClick ? 16 : 1);
            return;
        }

        if (slot == buttonSlot("custom-amount")) {
            promptForAmount(player);
            return;
        }

        if (slot == buttonSlot("withdraw")) {
            handleWithdraw(player);
            return;
        }

        if (slot == buttonSlot("deposit")) {
            handleDeposit(player);
            return;
        }

        if (slot == buttonSlot("close")) {
            playSound(player, "gui", "close");
            player.closeInventory();
        }
    }

    /**
     * Shift-style transfer from the player's own inventory into the tray. Tray slots are visited
     * in configured order: partial stacks of the same item are topped up as they are met, and the
     * first empty slot takes whatever is still left. Example: 40 coins, first slot holds 50 of max
     * 64, second slot empty; the first gets 14 and becomes 64, the second gets the remaining 26,
     * and the source slot is emptied.
     */
    public boolean movePlayerItemToDepositSlots(Player player, int sourceSlot) {
        Inventory topInventory = openInventories.get(player.getUniqueId());
        if (topInventory == null) {
            return false;
        }

        // isDepositItem rejects the source when it is not a currency item, so nothing below runs
        // for ordinary items.
        ItemStack source = player.getInventory().getItem(sourceSlot);
        if (!isDepositItem(source)) {
            return false;
        }

        // Works on a clone so the player's stack is only changed by the explicit setItem calls
        // below.
        ItemStack moving = source.clone();
        for (int depositSlot : getDepositSlots()) {
            ItemStack target = topInventory.getItem(depositSlot);
            if (target == null || target.getType() == Material.AIR) {
                // The whole remaining clone moves into the empty slot, which finishes the transfer
                // in one step.
                topInventory.setItem(depositSlot, moving);
                player.getInventory().setItem(sourceSlot, null);
                refresh(player);
                handleDepositTrayChanged(player);
                return true;
            }

            if (target.isSimilar(moving) && target.getAmount() < target.getMaxStackSize()) {
                int moveAmount = Math.min(target.getMaxStackSize() - target.getAmount(), moving.getAmount());
                target.setAmount(target.getAmount() + moveAmount);
                moving.setAmount(moving.getAmount() - moveAmount);
                if (moving.getAmount() <= 0) {
                    player.getInventory().setItem(sourceSlot, null);
                    refresh(player);
                    handleDepositTrayChanged(player);
                    return true;
                }
            }
        }

        // Reached only when no empty slot existed; if merges moved part of the stack, the smaller
        // remainder goes back to the source slot, otherwise nothing changed and false is returned.
        if (moving.getAmount() != source.getAmount()) {
            player.getInventory().setItem(sourceSlot, moving);
            refresh(player);
            handleDepositTrayChanged(player);
            return true;
        }

        return false;
    }

    /**
     * The waiting flag is cleared first, so every path, including errors, stops treating later
     * chat lines as amounts; each path reopens the ATM.
     */
    public void submitChatAmount(Player player, String input) {
        awaitingChatInput.remove(player.getUniqueId());

        if ("cancel".equalsIgnoreCase(input.trim())) {
            open(player);
            return;
        }

        try {
            double amount = parseAmount(input);
            // Zero and negative amounts are turned into the same exception as unparseable text so
            // they share the error message below.
            if (amount <= 0) {
                throw new NumberFormatException("Amount must be positive");
            }

            // setAmount still raises the value to the currency minimum and drops fractions for
            // currencies without decimals.
            setAmount(player, amount);
            open(player);
        } catch (NumberFormatException ex) {
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Invalid amount."));
            playSound(player, "gui", "error");
            open(player);
        }
    }

    /**
     * Removing the mapping first makes pending deposit callbacks see a different inventory and
     * skip crediting items that are being returned here.
     */
    public void handleClose(Player player) {
        UUID playerId = player.getUniqueId();
        Inventory inventory = openInventories.remove(playerId);
        if (inventory == null) {
            return;
        }

        for (int slot : getDepositSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }

            inventory.setItem(slot, null);
            // addItem returns what did not fit, keyed by position; those stacks are dropped at the
            // player's feet so no tray item is lost.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
            leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }

    /**
     * Does nothing when the player has no ATM open, so callbacks that finish after close are
     * harmless.
     */
    public void refresh(Player player) {
        Inventory inventory = openInventories.get(player.getUniqueId());
        if (inventory != null) {
            render(player, inventory);
        }
    }

    /**
     * With manual confirmation on (the default) the player must press the deposit button;
     * otherwise a deposit is scheduled for a later tick.
     */
    public void handleDepositTrayChanged(Player player) {
        if (isManualDepositEnabled()) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> handleDeposit(player));
    }

    /**
     * Tray contents are copied before clear and put back afterwards, so redraws only rebuild
     * buttons and decoration. Glass is filled last and only into empty slots, so buttons always
     * win over panes.
     */
    private void render(Player player, Inventory inventory) {
        Map<Integer, ItemStack> deposits = snapshotDeposits(inventory);
        inventory.clear();

        deposits.forEach(inventory::setItem);

        setItem(inventory, buttonSlot("decrease-one"), createAdjustButton("atm-gui.buttons.decrease-one", -1, -16));
        setItem(inventory, buttonSlot("decrease-many"), createAdjustButton("atm-gui.buttons.decrease-many", -8, -64));
        setItem(inventory, buttonSlot("increase-many"), createAdjustButton("atm-gui.buttons.increase-many", 8, 64));
        setItem(inventory, buttonSlot("increase-one"), createAdjustButton("atm-gui.buttons.increase-one", 1, 16));
        setItem(inventory, buttonSlot("currency"), createCurrencyPreview(player));
        setItem(inventory, buttonSlot("custom-amount"), createSimpleButton("atm-gui.buttons.custom-amount", withdrawPlaceholders(player)));
        setItem(inventory, buttonSlot("withdraw"), createSimpleButton("atm-gui.buttons.withdraw", withdrawPlaceholders(player)));
        setItem(inventory, buttonSlot("deposit"), createSimpleButton("atm-gui.buttons.deposit", depositPlaceholders(inventory)));
        setItem(inventory, buttonSlot("close"), createSimpleButton("atm-gui.buttons.close", Map.of()));
        fillGlass(inventory);
    }

    /**
     * Reuses the withdraw preview item and its lore, replaces the name, then appends only those
     * configured currency lore lines that mention a left or right click. With no configured lore,
     * three default lines are appended instead; configured lore without click lines appends
     * nothing.
     */
    private ItemStack createCurrencyPreview(Player player) {
        ItemStack item = createWithdrawPreview(player);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        Map<String, String> placeholders = currencyPlaceholders(player);
        String configuredName = plugin.getGUIConfigManager().getConfigString("atm-gui.buttons.currency.name", "<#fdc43f><bold>Currency");
        meta.displayName(plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().replacePlaceholders(configuredName, placeholders)));

        List<Component> lore = meta.lore();
        List<Component> updated = new ArrayList<>();
        if (lore != null) {
            updated.addAll(lore);
        }

        List<String> configuredLore = plugin.getGUIConfigManager().getConfigStringList("atm-gui.buttons.currency.lore");
        if (!configuredLore.isEmpty()) {
            List<String> actionLines = new ArrayList<>();
            for (String line : configuredLore) {
                // Lower-casing with ROOT and trimming lets "Left Click" and "  LEFT CLICK" both
                // match regardless of server locale.
                String normalized = line == null ? "" : line.toLowerCase(Locale.ROOT).trim();
                if (normalized.contains("left click") || normalized.contains("right click")) {
                    actionLines.add(line);
                }
            }

            if (!actionLines.isEmpty()) {
                for (String line : actionLines) {
                    updated.add(plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().replacePlaceholders(line, placeholders)));
                }
            }
        } else {
            updated.add(plugin.getMessageUtil().deserialize("<gray>"));
            updated.add(plugin.getMessageUtil().deserialize("<#ffe246>Left Click: next currency"));
            updated.add(plugin.getMessageUtil().deserialize("<#ffe246>Right Click: previous currency"));
        }

        meta.lore(updated);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Shows the first stack that a withdrawal of the current amount would produce; when none can
     * be made, a bare item of the currency's configured material stands in.
     */
    private ItemStack createWithdrawPreview(Player player) {
        Session session = getSession(player);
        double valuePerItem = plugin.getPhysicalCurrencyManager().getPhysicalItemValue(session.currencyName);
        List<ItemStack> withdrawStacks = plugin.getPhysicalCurrencyManager().createPhysicalCurrencyStacks(
            session.currencyName,
            session.amount,
            player.getName()
        );

        ItemStack item = withdrawStacks.isEmpty()
            ? new ItemStack(currencyMaterial(session.currencyName))
            : withdrawStacks.get(0).clone();

        Map<String, String> placeholders = new HashMap<>(withdrawPlaceholders(player));
        // Re-put here with the same values withdrawPlaceholders already gives; the map copy is
        // needed because Map.of results cannot be modified.
        placeholders.put("item_value", formatAmount(session.currencyName, valuePerItem));
        // item_count is 0 when the amount is not a valid multiple of items, so the preview never
        // shows a count the withdraw button would reject.
        placeholders.put("item_count", String.valueOf(plugin.getPhysicalCurrencyManager().canRepresentAmountAsItems(session.currencyName, session.amount)
            ? plugin.getPhysicalCurrencyManager().getRequiredItemCount(session.currencyName, session.amount)
            : 0));

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = plugin.getGUIConfigManager().replacePlaceholders(
                plugin.getGUIConfigManager().getConfigString("atm-gui.preview.withdraw.name", "<#fdc43f><bold>{currency}"),
                placeholders
            );
            List<String> lore = plugin.getGUIConfigManager().getConfigStringList("atm-gui.preview.withdraw.lore");
            List<Component> components = new ArrayList<>();
            for (String line : lore) {
                components.add(plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().replacePlaceholders(line, placeholders)));
            }
            meta.displayName(plugin.getMessageUtil().deserialize(name));
            meta.lore(components);
            item.setItemMeta(meta);
        }

        // The icon always shows a count of one, whatever the size of the first real stack.
        item.setAmount(1);
        return item;
    }

    /**
     * Positive steps get an explicit sign: 8 becomes "+8", while -16 is already "-16".
     */
    private ItemStack createAdjustButton(String path, int amount, int rightClickAmount) {
        return createSimpleButton(path, Map.of(
            "amount", amount > 0 ? "+" + amount : String.valueOf(amount),
            "right_click_amount", rightClickAmount > 0 ? "+" + rightClickAmount : String.valueOf(rightClickAmount)
        ));
    }

    /**
     * Missing config falls back to a STONE button named "Button" with no lore.
     */
    private ItemStack createSimpleButton(String path, Map<String, String> placeholders) {
        return ItemBuilder.createSimpleButton(
            plugin.getGUIConfigManager().getConfigMaterial(path + ".material", Material.STONE),
            plugin.getGUIConfigManager().replacePlaceholders(plugin.getGUIConfigManager().getConfigString(path + ".name", "Button"), placeholders),
            replaceLore(path + ".lore", placeholders),
            plugin.getMessageUtil()
        );
    }

    private List<String> replaceLore(String path, Map<String, String> placeholders) {
        List<String> lore = plugin.getGUIConfigManager().getConfigStringList(path);
        List<String> replaced = new ArrayList<>(lore.size());
        for (String line : lore) {
            replaced.add(plugin.getGUIConfigManager().replacePlaceholders(line, placeholders));
        }
        return replaced;
    }

    /**
     * Only slots inside the inventory that are still empty after the buttons are drawn, and not
     * part of the tray, receive a pane.
     */
    private void fillGlass(Inventory inventory) {
        if (!plugin.getGUIConfigManager().isGlassPanesEnabled("atm")) {
            return;
        }

        ItemStack pane = ItemBuilder.createSimpleButton(
            plugin.getGUIConfigManager().getGlassPaneMaterial("atm"),
            plugin.getGUIConfigManager().getGlassPaneName("atm"),
            List.of(),
            plugin.getMessageUtil()
        );

        for (int slot : plugin.getGUIConfigManager().getGlassPaneSlots("atm")) {
            if (slot >= 0 && slot < inventory.getSize() && inventory.getItem(slot) == null && !isDepositSlot(slot)) {
                inventory.setItem(slot, pane);
            }
        }
    }

    /**
     * Closes the screen so the player can type; the session stays, so {amount} in the prompt shows
     * the current choice and submitChatAmount later reopens with it.
     */
    private void promptForAmount(Player player) {
        awaitingChatInput.add(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().replacePlaceholders(
            plugin.getGUIConfigManager().getConfigString(
                "atm-gui.chat-prompt",
                "<gray>Type the exact withdraw amount for <white>{currency}<gray>. Current amount: <white>{amount}<gray>. Type <white>cancel<gray> to go back."
            ),
            withdrawPlaceholders(player)
        )));
        playSound(player, "gui", "click");
    }

    /**
     * Totals the tray per currency, then waits for the account lookup and finally, on the server
     * thread, clears the counted slots and credits each total. Items are skipped when they carry
     * no currency, a non-positive value, or a currency with atm-deposit disabled; those items stay
     * in the tray.
     */
    private void handleDeposit(Player player) {
        Inventory inventory = openInventories.get(player.getUniqueId());
        if (inventory == null) {
            return;
        }

        Map<String, Double> totals = new LinkedHashMap<>();
        List<Integer> consumedSlots = new ArrayList<>();
        for (int slot : getDepositSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (!isDepositItem(item)) {
                continue;
            }

            String currencyName = plugin.getPhysicalCurrencyManager().getDepositCurrencyType(item);
            double amount = plugin.getPhysicalCurrencyManager().getDepositCurrencyAmount(item);
            if (currencyName == null || amount <= 0 || !plugin.isCurrencyPhysicalActionEnabled(currencyName, "atm-deposit")) {
                continue;
            }

            // Value of one item times stack size, summed per lower-cased currency name: three
            // items worth 100 add 300.
            totals.merge(currencyName.toLowerCase(Locale.ROOT), amount * item.getAmount(), Double::sum);
            consumedSlots.add(slot);
        }

        if (totals.isEmpty()) {
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>No depositable currency items were found in the ATM."));
            playSound(player, "gui", "error");
            return;
        }

        // Snapshot of the tray as counted, compared again after the callback so only exactly these
        // items are credited.
        Map<Integer, ItemStack> counted = snapshotDeposits(inventory);
        plugin.getAccountManager().getAccount(player.getUniqueId()).thenAccept(account ->
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The tray may have been given back on close or credited by another click meanwhile
                if (!player.isOnline() || openInventories.get(player.getUniqueId()) != inventory
                    || !snapshotDeposits(inventory).equals(counted)) {
                    return;
                }

                // Slots are cleared before balances change, so the items and the credit are never
                // both kept.
                consumedSlots.forEach(slot -> inventory.setItem(slot, null));
                totals.forEach((currencyName, total) -> {
                    Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
                    if (currency == null) {
                        return;
                    }

                    // Old and new balances are read around addBalance so the messages show the
                    // effect of this deposit alone.
                    double oldBalance = plugin.getAccountManager().getBalance(player.getUniqueId(), currencyName);
                    plugin.getAccountManager().addBalance(player.getUniqueId(), currencyName, total);
                    double newBalance = plugin.getAccountManager().getBalance(player.getUniqueId(), currencyName);
                    plugin.getMessageUtil().send(player, "currency.deposit-success", Map.of("amount", currency.format(total)));
                    plugin.getMessageUtil().send(player, "sell.balance-old", Map.of("balance", currency.format(oldBalance)));
                    plugin.getMessageUtil().send(player, "sell.balance-new", Map.of("balance", currency.format(newBalance)));
                    plugin.getTransactionLogger().logTransaction(player.getUniqueId(), currencyName, total, "ATM_DEPOSIT", "ATM deposit");
                });

                refresh(player);
                playSound(player, "transaction", "grab");
            })
        );
    }

    /**
     * Checks run in order and the first failing one stops with a message: currency exists,
     * withdraw-enabled, minimum amount, amount expressible as whole items, items created,
     * inventory space. Only then is the account fetched and the balance confirmed.
     */
    private void handleWithdraw(Player player) {
        Session session = getSession(player);
        String currencyName = session.currencyName;
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null) {
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Currency not found."));
            return;
        }

        double amount = session.amount;
        if (!plugin.isCurrencyPhysicalActionEnabled(currencyName, "withdraw-enabled")) {
            plugin.getMessageUtil().send(player, "feature.disabled", Map.of("feature", "Withdraw (" + currency.getDisplayName() + ")"));
            playSound(player, "gui", "error");
            return;
        }

        double minimumAmount = getMinimumAmount(currencyName);
        if (amount < minimumAmount) {
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Minimum withdrawal is <white>" + currency.format(minimumAmount) + "<gray>."));
            playSound(player, "gui", "error");
            return;
        }

        // Rejects amounts that are not a valid multiple of one item's value, using the same rule
        // as the preview's item count.
        if (!plugin.getPhysicalCurrencyManager().canRepresentAmountAsItems(currencyName, amount)) {
            double valuePerItem = plugin.getPhysicalCurrencyManager().getPhysicalItemValue(currencyName);
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Withdraw amount must match the physical item value of <white>" + formatAmount(currencyName, valuePerItem) + "<gray>."));
            playSound(player, "gui", "error");
            return;
        }

        List<ItemStack> physicalItems = plugin.getPhysicalCurrencyManager().createPhysicalCurrencyStacks(currencyName, amount, player.getName());
        if (physicalItems.isEmpty()) {
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Failed to create the physical currency item."));
            playSound(player, "gui", "error");
            return;
        }

        // Space is checked before money is taken; leftovers are still dropped below in case the
        // inventory changed meanwhile.
        if (!canFitItems(player, physicalItems)) {
            player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Your inventory does not have enough space."));
            playSound(player, "gui", "error");
            return;
        }

        plugin.getAccountManager().getAccount(player.getUniqueId()).thenAccept(account -> {
            if (!account.hasBalance(currencyName, amount)) {
                // Messages to the player are sent from the server thread, not from the account
                // callback.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }

                    player.sendMessage(plugin.getMessageUtil().deserialize("<red>x <gray>Insufficient balance. You have <white>"
                        + currency.format(account.getBalance(currencyName)) + " <gray>but need <white>"
                        + currency.format(amount) + "<gray>."));
                    playSound(player, "gui", "error");
                });
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                // An earlier withdrawal may have been paid out since the balance check
                if (!player.isOnline() || !plugin.getAccountManager().hasBalance(player.getUniqueId(), currencyName, amount)) {
                    return;
                }

                // Old balance comes from the fetched account object, while the new balance is read
                // from the account manager after subtraction.
                double oldBalance = account.getBalance(currencyName);
                // Items are handed out before the balance is reduced, both inside the same
                // scheduled task.
                for (ItemStack physicalItem : physicalItems) {
                    player.getInventory().addItem(physicalItem).values()
                        .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                }

                plugin.getAccountManager().subtractBalance(player.getUniqueId(), currencyName, amount);
                double newBalance = plugin.getAccountManager().getBalance(player.getUniqueId(), currencyName);
                player.sendMessage(plugin.getMessageUtil().deserialize("<green>+ <gray>Withdrew <#fdc43f>" + currency.format(amount) + " <gray>from the ATM."));
                player.sendMessage(plugin.getMessageUtil().deserialize("<dark_gray>> <gray>Items received: <white>" + plugin.getPhysicalCurrencyManager().getRequiredItemCount(currencyName, amount)));
                player.sendMessage(plugin.getMessageUtil().deserialize("<dark_gray>> <gray>Old balance: <white>" + currency.format(oldBalance)));
                player.sendMessage(plugin.getMessageUtil().deserialize("<dark_gray>> <gray>New balance: <#fdc43f>" + currency.format(newBalance)));
                // Logged as a negative amount to mark money leaving the account.
                plugin.getTransactionLogger().logTransaction(player.getUniqueId(), currencyName, -amount, "ATM_WITHDRAW", "ATM withdrawal");
                playSound(player, "transaction", "grab");
                refresh(player);
            });
        });
    }

    /**
     * Cycles through all currency names in case-insensitive alphabetical order, wrapping at both
     * ends. Example with three currencies and index 0: forward gives 1, backward gives (0 - 1 + 3)
     * % 3 = 2.
     */
    private void cycleCurrency(Player player, boolean forward) {
        List<String> currencies = plugin.getCurrencyManager().getAllCurrencies().stream()
            .map(Currency::getName)
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .collect(Collectors.toList());

        if (currencies.isEmpty()) {
            return;
        }

        Session session = getSession(player);
        // A session currency missing from the list (indexOf gives -1) is treated as index 0.
        int currentIndex = Math.max(0, currencies.indexOf(session.currencyName));
        int nextIndex = forward
            ? (currentIndex + 1) % currencies.size()
            : (currentIndex - 1 + currencies.size()) % currencies.size();

        session.currencyName = currencies.get(nextIndex);
        // The kept amount is re-fitted to the new currency: fractions dropped when it has no
        // decimals, then raised to its minimum.
        session.amount = Math.max(getMinimumAmount(session.currencyName), normalizeAmount(session.currencyName, session.amount));
        refresh(player);
        playSound(player, "gui", "click");
    }

    /**
     * Example with a minimum of 1: amount 5 and a right click on decrease-one gives 5 - 16 = -11,
     * which setAmount raises back to 1.
     */
    private void adjustAmount(Player player, int delta) {
        Session session = getSession(player);
        setAmount(player, session.amount + delta);
    }

    private void setAmount(Player player, double amount) {
        Session session = getSession(player);
        session.amount = Math.max(getMinimumAmount(session.currencyName), normalizeAmount(session.currencyName, amount));
        refresh(player);
        playSound(player, "gui", "click");
    }

    /**
     * Creates a default session lazily, for callers that run before open or after a reload of
     * state.
     */
    private Session getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id ->
            new Session(getDefaultCurrency(), getMinimumTransaction())
        );
    }

    private Map<String, String> currencyPlaceholders(Player player) {
        Session session = getSession(player);
        return Map.of(
            "currency", getCurrencyDisplay(session.currencyName),
            "balance", formatAmount(session.currencyName, plugin.getAccountManager().getBalance(player.getUniqueId(), session.currencyName))
        );
    }

    /**
     * Keys shared by the chat prompt, the custom amount and withdraw buttons and the withdraw
     * preview.
     */
    private Map<String, String> withdrawPlaceholders(Player player) {
        Session session = getSession(player);
        double valuePerItem = plugin.getPhysicalCurrencyManager().getPhysicalItemValue(session.currencyName);
        int itemCount = plugin.getPhysicalCurrencyManager().canRepresentAmountAsItems(session.currencyName, session.amount)
            ? plugin.getPhysicalCurrencyManager().getRequiredItemCount(session.currencyName, session.amount)
            : 0;

        return Map.of(
            "currency", getCurrencyDisplay(session.currencyName),
            "amount", formatAmount(session.currencyName, session.amount),
            "balance", formatAmount(session.currencyName, plugin.getAccountManager().getBalance(player.getUniqueId(), session.currencyName)),
            "item_value", formatAmount(session.currencyName, valuePerItem),
            "item_count", String.valueOf(itemCount)
        );
    }

    /**
     * Builds the deposit button text from the current tray: per-currency totals joined with a grey
     * comma, or grey "None", plus the count of all non-empty items in tray slots, whether or not
     * they are currency items.
     */
    private Map<String, String> depositPlaceholders(Inventory inventory) {
        Map<String, Double> totals = new LinkedHashMap<>();
        for (int slot : getDepositSlots()) {
            ItemStack item = inventory != null ? inventory.getItem(slot) : null;
            if (!isDepositItem(item)) {
                continue;
            }

            String currencyName = plugin.getPhysicalCurrencyManager().getDepositCurrencyType(item);
            double amount = plugin.getPhysicalCurrencyManager().getDepositCurrencyAmount(item);
            if (currencyName != null && amount > 0) {
                totals.merge(currencyName.toLowerCase(Locale.ROOT), amount * item.getAmount(), Double::sum);
            }
        }

        String summary = totals.isEmpty()
            ? "<gray>None"
            : totals.entrySet().stream()
                .map(entry -> formatAmount(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("<gray>, "));

        int itemCount = getDepositSlots().stream()
            .map(slot -> inventory != null ? inventory.getItem(slot) : null)
            .filter(item -> item != null && item.getType() != Material.AIR)
            .mapToInt(ItemStack::getAmount)
            .sum();

        return Map.of(
            "deposit_summary", summary,
            "deposit_items", String.valueOf(itemCount),
            "deposit_mode", isManualDepositEnabled() ? "manual" : "automatic"
        );
    }

    /**
     * Clones each stack so the snapshot neither changes with the inventory nor shares stacks with
     * it; empty and air slots are left out, which lets two snapshots be compared with equals.
     */
    private Map<Integer, ItemStack> snapshotDeposits(Inventory inventory) {
        Map<Integer, ItemStack> deposits = new HashMap<>();
        for (int slot : getDepositSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                deposits.put(slot, item.clone());
            }
        }
        return deposits;
    }

    /**
     * Includes a preview slot key that render never draws a button for.
     */
    private List<Integer> getButtonSlots() {
        return List.of(
            buttonSlot("decrease-one"),
            buttonSlot("decrease-many"),
            buttonSlot("preview"),
            buttonSlot("increase-many"),
            buttonSlot("increase-one"),
            buttonSlot("currency"),
            buttonSlot("custom-amount"),
            buttonSlot("withdraw"),
            buttonSlot("deposit"),
            buttonSlot("close")
        );
    }

    /**
     * An empty or missing config list falls back to two rows of seven: columns 1 to 7 of rows 3
     * and 4 in a nine-wide grid.
     */
    private List<Integer> getDepositSlots() {
        List<Integer> configured = plugin.getGUIConfigManager().getConfigIntList("atm-gui.deposit.slots");
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }

        return List.of(28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43);
    }

    /**
     * Read from config on every call, so slot changes take effect without rebuilding this object;
     * -1 means unconfigured.
     */
    private int buttonSlot(String key) {
        return plugin.getGUIConfigManager().getConfigInt("atm-gui.buttons." + key + ".slot", -1);
    }

    /**
     * Skips unconfigured (-1) or out-of-range slots and null items instead of failing.
     */
    private void setItem(Inventory inventory, int slot, ItemStack item) {
        if (slot >= 0 && slot < inventory.getSize() && item != null) {
            inventory.setItem(slot, item);
        }
    }

    private void playSound(Player player, String category, String action) {
        player.playSound(
            player.getLocation(),
            plugin.getGUIConfigManager().getSound(category, action),
            plugin.getGUIConfigManager().getSoundVolume(),
            plugin.getGUIConfigManager().getSoundPitch()
        );
    }

    /**
     * Falls back to the raw name when the currency is unknown.
     */
    private String getCurrencyDisplay(String currencyName) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        return currency != null ? currency.getDisplayName() : currencyName;
    }

    /**
     * Unknown currencies use two decimals with grouping; a trailing ".00" is cut either way, so
     * 1500 becomes "1,500" while 12.50 stays "12.50".
     */
    private String formatAmount(String currencyName, double amount) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        String formatted = currency != null ? currency.format(amount) : String.format(Locale.US, "%,.2f", amount);
        if (formatted.endsWith(".00")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        }
        return formatted;
    }

    /**
     * Reads physical-item.material from the currency's config, upper-cased; a missing section or
     * an unknown material name falls back to GOLD_NUGGET.
     */
    private Material currencyMaterial(String currencyName) {
        ConfigurationSection currencySection = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        ConfigurationSection section = currencySection != null ? currencySection.getConfigurationSection("physical-item") : null;
        if (section == null) {
            return Material.GOLD_NUGGET;
        }

        try {
            return Material.valueOf(section.getString("material", "GOLD_NUGGET").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Material.GOLD_NUGGET;
        }
    }

    /**
     * First currency in the manager's iteration order, or "dollars" when none exist.
     */
    private String getDefaultCurrency() {
        return plugin.getCurrencyManager().getAllCurrencies().stream()
            .findFirst()
            .map(Currency::getName)
            .orElse("dollars");
    }

    /**
     * The larger of min-transaction and one item's value, rounded up for currencies without
     * decimals. Example: min-transaction 0.01 and an item value of 0.5 give 0.5, or 1 without
     * decimals.
     */
    private double getMinimumAmount(String currencyName) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        double minimum = getMinimumTransaction();
        double valuePerItem = plugin.getPhysicalCurrencyManager().getPhysicalItemValue(currencyName);
        minimum = Math.max(minimum, valuePerItem);
        if (currency != null && !currency.isDecimalsEnabled()) {
            return Math.ceil(minimum);
        }
        return minimum;
    }

    /**
     * Rounds down, so 7.9 becomes 7 for a currency without decimals; currencies with decimals keep
     * the value unchanged.
     */
    private double normalizeAmount(String currencyName, double amount) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency != null && !currency.isDecimalsEnabled()) {
            return Math.floor(amount);
        }
        return amount;
    }

    private double getMinimumTransaction() {
        return plugin.getConfig().getDouble("min-transaction", 0.01);
    }

    /**
     * Defaults to true, so automatic deposits happen only when the config turns this off.
     */
    private boolean isManualDepositEnabled() {
        return plugin.getConfig().getBoolean("atm.deposit.manual-confirm", true);
    }

    // Simulates adding the items on a copy of the storage contents without touching the real inventory.
    private boolean canFitItems(Player player, List<ItemStack> items) {
        // Cloning the array is shallow, so the stacks inside are still the player's real items.
        ItemStack[] storage = player.getInventory().getStorageContents().clone();

        // Items are placed one after another into the same simulated storage, so later items see
        // the slots earlier ones filled.
        for (ItemStack item : items) {
            int remaining = item.getAmount();
            for (int slot = 0; slot < storage.length && remaining > 0; slot++) {
                ItemStack existing = storage[slot];
                if (existing == null || existing.getType() == Material.AIR) {
                    // An empty slot takes at most one full stack of the item, e.g. 64 of 100,
                    // leaving 36 for later slots.
                    int placed = Math.min(item.getMaxStackSize(), remaining);
                    ItemStack clone = item.clone();
                    clone.setAmount(placed);
                    storage[slot] = clone;
                    remaining -= placed;
                    continue;
                }

                if (existing.isSimilar(item) && existing.getAmount() < existing.getMaxStackSize()) {
                    int merge = Math.min(existing.getMaxStackSize() - existing.getAmount(), remaining);
                    // Replaces the slot with a merged clone instead of calling setAmount on
                    // existing, which would change the player's real stack.
                    ItemStack merged = existing.clone();
                    merged.setAmount(existing.getAmount() + merge);
                    storage[slot] = merged;
                    remaining -= merge;
                }
            }

            if (remaining > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Strips commas and underscores and accepts a K, M or B suffix as a multiplier. Examples:
     * "2.5k" gives 2500, "1,000,000" gives 1000000, "3B" gives 3000000000; anything else makes
     * parseDouble throw NumberFormatException.
     */
    private double parseAmount(String input) {
        if (input == null || input.trim().isEmpty()) {
            throw new NumberFormatException("Empty amount");
        }

        String normalized = input.trim().replace(",", "").replace("_", "").toUpperCase(Locale.ROOT);
        double multiplier = 1D;
        if (normalized.endsWith("K")) {
            multiplier = 1_000D;
            normalized = normalized.substring(0, normalized.length() - 1);
        } else if (normalized.endsWith("M")) {
            multiplier = 1_000_000D;
            normalized = normalized.substring(0, normalized.length() - 1);
        } else if (normalized.endsWith("B")) {
            multiplier = 1_000_000_000D;
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return Double.parseDouble(normalized) * multiplier;
    }

    /**
     * Mutable per-player state: the selected currency name and the withdraw amount, changed only
     * through the session methods above.
     */
    private static final class Session {
        private String currencyName;
        private double amount;

        private Session(String currencyName, double amount) {
            this.currencyName = currencyName;
            this.amount = amount;
        }
    }
}
