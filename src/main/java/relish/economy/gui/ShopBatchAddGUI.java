/*
 * Runs a per-player batch flow for adding held items to the shop: open() merges the given stacks
 * into unique entries and stores a Session keyed by player UUID. It then shows either a
 * chest-style picker of those entries or, for a single entry, the price dialog directly. Picker
 * clicks open a dialog where the player picks a category and currency and types a buy price.
 * handlePriceDialog registers the item, drops it from the session and reopens the picker until no
 * entries remain. The sessions and openPickers maps, plus the Session flags awaitingIndex,
 * awaitingPriceInput and transitioning, tie the inventory-close, click and dialog-response
 * handlers together.
 */
package relish.economy.gui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

/**
 * Lets a player add several items to the shop, choosing a category, currency and buy price for each.
 */
public class ShopBatchAddGUI {

    /**
     * Input keys shared by createPriceDialog, which builds the dialog inputs, and
     * handlePriceDialog, which reads the response; both sides must use the same strings.
     */
    private static final String CATEGORY_INPUT_KEY = "category";
    private static final String CURRENCY_INPUT_KEY = "currency";
    private static final String PRICE_INPUT_KEY = "price";
    /**
     * Each dialog button callback can fire at most once and expires two minutes after the dialog
     * is built, so a stale or repeated click does nothing.
     */
    private static final ClickCallback.Options DIALOG_CALLBACK_OPTIONS = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(2))
            .build();
    /**
     * Six rows of nine slots; the top five rows (45 slots) hold items, leaving the bottom row for
     * the close button at its default slot 49.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int MAX_ITEM_SLOTS = 45;
    /**
     * A hotbar selection gets a single-row picker whose nine slots all hold items.
     */
    private static final int HOTBAR_GUI_SIZE = 9;

    private final RelishEconomy plugin;
    /**
     * Active batch sessions, one per player; an entry is removed when the batch completes or is
     * cancelled by closing the picker.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Picker inventories currently shown, so clicks and closes can be matched to this GUI through
     * isBatchInventory.
     */
    private final Map<UUID, Inventory> openPickers = new LinkedHashMap<>();

    public ShopBatchAddGUI(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false and sends a message when no usable items remain after dropping null and air
     * stacks; otherwise stores the session and returns true.
     */
    public boolean open(Player player, String selector, String categoryName, String currency, List<ItemStack> sourceItems) {
        List<BatchItem> entries = buildEntries(sourceItems);
        if (entries.isEmpty()) {
            player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil()
                    .getMessage("batch-add.no-valid-items", Map.of("selector", selector))));
            return false;
        }

        Session session = new Session(
                selector,
                categoryName,
                buildCurrencyCycle(currency),
                buildCategoryCycle(categoryName),
                entries
        );
        // Storing the session before any dialog or inventory is shown lets the handlers find it as
        // soon as the player responds.
        sessions.put(player.getUniqueId(), session);
        // With a single entry the picker is skipped; the session is put into the same state a slot
        // click in handleClick would produce, pointing at index 0.
        if (entries.size() == 1) {
            session.awaitingIndex = 0;
            session.awaitingPriceInput = true;
            session.transitioning = true;
            playBatchSound(player, "select", "gui", "click");
            player.showDialog(createPriceDialog(session));
            return true;
        }
        openInventory(player, session);
        return true;
    }

    /**
     * Matches against every picker currently registered for any player, not just the caller's.
     */
    public boolean isBatchInventory(Inventory inventory) {
        return openPickers.containsValue(inventory);
    }

    /**
     * Compares only the slot number with the configured close slot (default 49); it does not check
     * whether a session exists.
     */
    public boolean isCloseButton(int rawSlot) {
        return rawSlot == plugin.getGUIConfigManager().getConfigInt("batch-add-gui.buttons.close.slot", 49);
    }

    /**
     * A slot maps directly to an index in session.items, because openInventory fills slots 0
     * onward in list order.
     */
    public void handleClick(Player player, int rawSlot) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        // Ignores clicks outside the rendered item slots, for example slot 47 when only 10 entries
        // exist, or any slot past 8 on a hotbar picker.
        if (rawSlot < 0 || rawSlot >= session.getMaxItemSlots() || rawSlot >= session.items.size()) {
            return;
        }

        session.awaitingIndex = rawSlot;
        session.awaitingPriceInput = true;
        // Marks the picker close caused by showing the dialog as part of the flow, so handleClose
        // keeps the session instead of cancelling it.
        session.transitioning = true;
        playBatchSound(player, "select", "gui", "click");
        player.showDialog(createPriceDialog(session));
    }

    /**
     * A close with transitioning set only consumes the flag; any other close ends the batch,
     * discarding unpriced entries with a cancel sound and message.
     */
    public void handleClose(Player player) {
        openPickers.remove(player.getUniqueId());
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (session.transitioning) {
            session.transitioning = false;
            return;
        }
        sessions.remove(player.getUniqueId());
        playBatchSound(player, "cancel", "gui", "close");
        player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.cancelled")));
    }

    public void handlePriceDialog(Player player, DialogResponseView responseView) {
        Session session = sessions.get(player.getUniqueId());
        // Drops responses that arrive with no item selected or while a re-prompt is pending, since
        // reopenPriceDialog clears awaitingPriceInput until the new dialog is shown.
        if (session == null || session.awaitingIndex < 0 || !session.awaitingPriceInput) {
            return;
        }

        // Option ids are lowercase category names, so the response is lowercased before it is
        // checked against the cycle; an unknown value keeps the previous category.
        String selectedCategory = sanitize(responseView.getText(CATEGORY_INPUT_KEY)).toLowerCase(Locale.ROOT);
        if (!selectedCategory.isBlank() && session.categoryCycle.contains(selectedCategory)) {
            session.categoryName = selectedCategory;
        }

        // Happens only when the batch began without a valid category and the player picked none;
        // the dialog is shown again for the same item.
        if (session.categoryName == null || session.categoryName.isBlank()) {
            playBatchSound(player, "error", "gui", "error");
            player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.category-required")));
            reopenPriceDialog(player, session);
            return;
        }

        String selectedCurrency = sanitize(responseView.getText(CURRENCY_INPUT_KEY)).toLowerCase(Locale.ROOT);
        // An unknown or empty currency id leaves currencyIndex unchanged, so the previously chosen
        // currency stays in effect.
        if (!selectedCurrency.isBlank() && session.currencyCycle.contains(selectedCurrency)) {
            session.currencyIndex = session.currencyCycle.indexOf(selectedCurrency);
        }

        String rawPrice = sanitize(responseView.getText(PRICE_INPUT_KEY));
        final double buyPrice;
        try {
            // Accepts suffixed amounts through parseAmount, such as "2.5k" becoming 2500.0; zero
            // and negative results are rejected and the dialog reopens.
            buyPrice = parseAmount(rawPrice);
            if (buyPrice <= 0) {
                playBatchSound(player, "error", "gui", "error");
                player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.price-too-low")));
                reopenPriceDialog(player, session);
                return;
            }
        } catch (NumberFormatException ex) {
            playBatchSound(player, "error", "gui", "error");
            player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.invalid-price",
                    Map.of("format", acceptedInputFormat()))));
            reopenPriceDialog(player, session);
            return;
        }

        BatchItem selectedEntry = session.items.get(session.awaitingIndex);
        ItemStack selected = selectedEntry.item();
        // On failure the entry stays in the session and the same dialog is offered again, so the
        // player can retry with other choices.
        boolean success = addItemToShop(session.categoryName, session.getCurrentCurrency(), selected, buyPrice);
        if (!success) {
            playBatchSound(player, "error", "gui", "error");
            player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil()
                    .getMessage("batch-add.add-failed", Map.of("item", formatItemName(selected)))));
            reopenPriceDialog(player, session);
            return;
        }

        // Uses the currency's own formatting when it is registered; otherwise two decimals, so
        // 2500 becomes "2500.00".
        String formattedPrice = plugin.getCurrencyManager().getCurrency(session.getCurrentCurrency()) != null
                ? plugin.getCurrencyManager().getCurrency(session.getCurrentCurrency()).format(buyPrice)
                : String.format(Locale.ROOT, "%.2f", buyPrice);
        player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.item-added",
                Map.of(
                        "item", formatItemName(selected),
                        "category", displayCategory(session.categoryName),
                        "price", formattedPrice
                )
        )));
        playBatchSound(player, "success", "transaction", "purchase");
        // Removing the entry shifts later ones down by one, which keeps slot numbers equal to list
        // indexes when the picker is drawn again.
        session.items.remove(session.awaitingIndex);
        session.awaitingIndex = -1;
        session.awaitingPriceInput = false;
        // The dialog has replaced the picker, so transitioning is raised until openInventory
        // finishes and clears it.
        session.transitioning = true;
        // The last entry ends the batch without reopening anything.
        if (session.items.isEmpty()) {
            sessions.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.completed")));
            return;
        }
        // Reopens the picker on the next tick, skipped if the player logged off in the meantime.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                openInventory(player, session);
            }
        });
    }

    /**
     * Builds a fresh inventory each time, so category, currency and quantity lore always reflect
     * the current session state.
     */
    private void openInventory(Player player, Session session) {
        int size = session.getInventorySize();
        String title = plugin.getGUIConfigManager().getConfigString(
                "batch-add-gui.title",
                "<#fdb833><bold>Shop Add <gray>- {category}"
        );
        title = title.replace("{category}", displayCategory(session.categoryName));

        Inventory inventory = Bukkit.createInventory(null, size, plugin.getMessageUtil().deserialize(title));
        // Shows at most getMaxItemSlots entries; with 60 entries only the first 45 appear, and the
        // rest move into view as earlier ones are priced.
        for (int index = 0; index < Math.min(session.getMaxItemSlots(), session.items.size()); index++) {
            inventory.setItem(index, createDisplayItem(session.items.get(index), session));
        }

        int closeSlot = plugin.getGUIConfigManager().getConfigInt("batch-add-gui.buttons.close.slot", 49);
        // The close button is placed only if its slot exists in this inventory and is not used by
        // a displayed item; on a 9-slot hotbar picker the default slot 49 gets no button.
        if (size > closeSlot && (closeSlot >= session.items.size() || closeSlot >= session.getMaxItemSlots())) {
            inventory.setItem(closeSlot, createControlItem(
                    plugin.getGUIConfigManager().getConfigMaterial("batch-add-gui.buttons.close.material", Material.BARRIER),
                    plugin.getGUIConfigManager().getConfigString("batch-add-gui.buttons.close.name", "<red>Close"),
                    getConfiguredLore("batch-add-gui.buttons.close.lore", List.of(
                            "<gray>Close and cancel this batch add"
                    ), Map.of())
            ));
        }

        openPickers.put(player.getUniqueId(), inventory);
        player.openInventory(inventory);
        // The switch is over: the previous picker's close never reaches handleClose once openPickers holds this one
        session.transitioning = false;
        playBatchSound(player, "open", "gui", "open");
    }

    /**
     * Works on a clone so the stored template, kept at amount 1, is never changed.
     */
    private ItemStack createDisplayItem(BatchItem batchItem, Session session) {
        ItemStack display = batchItem.item().clone();
        // Caps the shown amount at one stack: 74 merged dirt shows 64, and unstackable items show
        // 1 while the lore keeps the full quantity.
        display.setAmount(Math.min(batchItem.totalQuantity(), Math.max(1, display.getType().getMaxStackSize())));
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            List<Component> lore = new ArrayList<>();
            for (String line : getConfiguredLore("batch-add-gui.item.lore", List.of(
                    "<gray>Click to set buy price",
                    "<dark_gray>Quantity: <white>{quantity}",
                    "<dark_gray>Category: <white>{category}",
                    "<dark_gray>Currency: <white>{currency}",
                    "<dark_gray>Selector: <white>{selector}"
            ), Map.of(
                    "quantity", String.valueOf(batchItem.totalQuantity()),
                    "category", displayCategory(session.categoryName),
                    "currency", session.getCurrentCurrency(),
                    "selector", session.selector
            ))) {
                lore.add(plugin.getMessageUtil().deserialize(line));
            }
            meta.lore(lore);
            // Hides attribute lines so the tooltip shows only the configured lore.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * Builds a named item with lore for GUI buttons, with names and lore lines parsed by the
     * message utility.
     */
    private ItemStack createControlItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(plugin.getMessageUtil().deserialize(name));
            List<Component> loreComponents = new ArrayList<>();
            for (String line : lore) {
                loreComponents.add(plugin.getMessageUtil().deserialize(line));
            }
            meta.lore(loreComponents);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Describes the entry at session.awaitingIndex, so callers must set a valid index before
     * calling.
     */
    private Dialog createPriceDialog(Session session) {
        BatchItem batchItem = session.items.get(session.awaitingIndex);
        ItemStack selected = batchItem.item().clone();
        selected.setAmount(Math.min(batchItem.totalQuantity(), Math.max(1, selected.getType().getMaxStackSize())));
        String titleText = plugin.getGUIConfigManager().getConfigString(
                "batch-add-gui.dialog.title",
                "<#fdb833><bold>Set Buy Price"
        );
        String bodyText = plugin.getGUIConfigManager().getConfigString(
                "batch-add-gui.dialog.body",
                "<gray>Set the buy price for <white>{item}<gray> in <white>{category}<gray>."
        );
        // The format hint comes from GUI config, falling back to the message file text;
        // acceptedInputFormat repeats this lookup for error messages.
        String acceptedFormat = plugin.getGUIConfigManager().getConfigString(
                "batch-add-gui.dialog.accepted-format",
                plugin.getMessageUtil().getMessage("batch-add.accepted-format")
        );
        Component title = plugin.getMessageUtil().deserialize(applyBatchPlaceholders(titleText, Map.of(
                "item", formatItemName(selected),
                "category", displayCategory(session.categoryName),
                "accepted_format", acceptedFormat
        )));
        Component body = plugin.getMessageUtil().deserialize(applyBatchPlaceholders(bodyText, Map.of(
                "item", formatItemName(selected),
                "category", displayCategory(session.categoryName),
                "accepted_format", acceptedFormat
        )));

        // The category and currency inputs preselect the session's current values, so saving
        // without changes keeps them; the price field always starts empty.
        return Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(title)
                        .canCloseWithEscape(true)
                        .body(List.of(DialogBody.plainMessage(body)))
                        .inputs(List.of(
                                DialogInput.singleOption(
                                        CATEGORY_INPUT_KEY,
                                        plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString(
                                                "batch-add-gui.dialog.category-label",
                                                "<#fdc43f><bold>Category"
                                        )),
                                        buildCategoryOptions(session)
                                ).labelVisible(true).width(320).build(),
                                DialogInput.singleOption(
                                        CURRENCY_INPUT_KEY,
                                        plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString(
                                                "batch-add-gui.dialog.currency-label",
                                                "<#fdc43f><bold>Currency"
                                        )),
                                        buildCurrencyOptions(session)
                                ).labelVisible(true).width(320).build(),
                                DialogInput.text(
                                        PRICE_INPUT_KEY,
                                        plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString(
                                                "batch-add-gui.dialog.price-label",
                                                "<#fdc43f><bold>Price"
                                        ))
                                ).labelVisible(true)
                                        .width(320)
                                        .maxLength(24)
                                        .initial("")
                                        .build()
                        ))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString(
                                        "batch-add-gui.dialog.save-button",
                                        "<#fdc43f><bold>Save Price"
                                )),
                                null,
                                220,
                                DialogAction.customClick(new DialogActionCallback() {
                                    // Save defers handlePriceDialog to the next server tick
                                    // through the scheduler, where the session checks run.
                                    @Override
                                    public void accept(DialogResponseView responseView, Audience audience) {
                                        if (audience instanceof Player player) {
                                            Bukkit.getScheduler().runTask(plugin, () -> handlePriceDialog(player, responseView));
                                        }
                                    }
                                }, DIALOG_CALLBACK_OPTIONS)
                        ),
                        ActionButton.create(
                                plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString(
                                        "batch-add-gui.dialog.back-button",
                                        "<red><bold>Back"
                                )),
                                null,
                                220,
                                DialogAction.customClick(new DialogActionCallback() {
                                    // Back returns to the picker without changing the session's
                                    // items.
                                    @Override
                                    public void accept(DialogResponseView responseView, Audience audience) {
                                        if (audience instanceof Player player) {
                                            Bukkit.getScheduler().runTask(plugin, () -> reopenPicker(player));
                                        }
                                    }
                                }, DIALOG_CALLBACK_OPTIONS)
                        )
                ), null, 1)));
    }

    /**
     * Clears awaitingPriceInput at once so another response to the old dialog is ignored until the
     * replacement appears next tick.
     */
    private void reopenPriceDialog(Player player, Session session) {
        session.awaitingPriceInput = false;
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Skips reopening if the player left, the session ended or no item is awaited any
            // longer.
            if (!player.isOnline() || !sessions.containsKey(player.getUniqueId()) || session.awaitingIndex < 0) {
                return;
            }
            session.awaitingPriceInput = true;
            playBatchSound(player, "select", "gui", "click");
            player.showDialog(createPriceDialog(session));
        });
    }

    /**
     * Resets the selection so a late Save response from the abandoned dialog is rejected by
     * handlePriceDialog's guard.
     */
    private void reopenPicker(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        session.awaitingPriceInput = false;
        session.awaitingIndex = -1;
        session.transitioning = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && sessions.containsKey(player.getUniqueId())) {
                openInventory(player, session);
            }
        });
    }

    /**
     * Lists every category in cycle order; the option id is the lowercase name and the label is
     * the shop's display name.
     */
    private List<SingleOptionDialogInput.OptionEntry> buildCategoryOptions(Session session) {
        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        for (String categoryName : session.categoryCycle) {
            // When the session has no category, no option matches session.categoryName and none is
            // marked as initially selected.
            String display = plugin.getShopManager().getCategoryDisplayName(categoryName);
            Component label = plugin.getMessageUtil().deserialize("<#fdc43f>" + display);
            options.add(SingleOptionDialogInput.OptionEntry.create(
                    categoryName,
                    label,
                    categoryName.equals(session.categoryName)
            ));
        }
        return options;
    }

    /**
     * Currencies missing from the manager still appear, labelled with their raw name in white and
     * with that name as the symbol.
     */
    private List<SingleOptionDialogInput.OptionEntry> buildCurrencyOptions(Session session) {
        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        for (String currencyName : session.currencyCycle) {
            Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
            String display = currency != null ? currency.getDisplayName() : currencyName;
            String symbol = currency != null ? currency.getSymbol() : currencyName;
            String color = currency != null ? currency.getColor() : "<white>";
            Component label = plugin.getMessageUtil().deserialize(color + display + " <gray>(" + symbol + ")");
            options.add(SingleOptionDialogInput.OptionEntry.create(
                    currencyName,
                    label,
                    currencyName.equals(session.getCurrentCurrency())
            ));
        }
        return options;
    }

    /**
     * An empty configured list means the built-in fallback lines are used; placeholders are filled
     * in on every line either way.
     */
    private List<String> getConfiguredLore(String path, List<String> fallback, Map<String, String> placeholders) {
        List<String> configured = plugin.getGUIConfigManager().getConfigStringList(path);
        List<String> source = configured.isEmpty() ? fallback : configured;
        List<String> result = new ArrayList<>(source.size());
        for (String line : source) {
            result.add(applyBatchPlaceholders(line, placeholders));
        }
        return result;
    }

    private String applyBatchPlaceholders(String text, Map<String, String> placeholders) {
        return plugin.getGUIConfigManager().replacePlaceholders(text, placeholders);
    }

    /**
     * Turns a missing response value into an empty string, which the callers treat as no selection
     * or as unparsable input.
     */
    private String sanitize(String input) {
        return input == null ? "" : input.trim();
    }

    private String acceptedInputFormat() {
        return plugin.getGUIConfigManager().getConfigString(
                "batch-add-gui.dialog.accepted-format",
                plugin.getMessageUtil().getMessage("batch-add.accepted-format")
        );
    }

    /**
     * The configured value decides the sound: "none" or blank plays nothing; "gui.click" splits at
     * the first dot into category "gui" and action "click" for the GUI config lookup.
     */
    private void playBatchSound(Player player, String key, String fallbackCategory, String fallbackAction) {
        String configured = plugin.getGUIConfigManager().getConfigString("batch-add-gui.sounds." + key, fallbackCategory + "." + fallbackAction);
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("none")) {
            return;
        }

        String[] parts = configured.split("\\.", 2);
        if (parts.length == 2) {
            plugin.getGUIConfigManager().playSound(player, parts[0], parts[1]);
            return;
        }

        // A value with no dot is treated as a sound enum name, case-insensitive; if no such sound
        // exists, the fallback category and action are played.
        try {
            Sound sound = Sound.valueOf(configured.toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, plugin.getGUIConfigManager().getSoundVolume(), plugin.getGUIConfigManager().getSoundPitch());
        } catch (IllegalArgumentException ignored) {
            plugin.getGUIConfigManager().playSound(player, fallbackCategory, fallbackAction);
        }
    }

    /**
     * Example: shop categories "tools", "blocks", "armor" with request "Tools" give the cycle
     * tools, armor, blocks, placing the requested one first and the rest in case-insensitive
     * order.
     */
    private List<String> buildCategoryCycle(String requestedCategory) {
        List<String> categories = new ArrayList<>(plugin.getShopManager().getAllCategories());
        categories.sort(String::compareToIgnoreCase);

        List<String> cycle = new ArrayList<>();
        // The containment check uses the lowercased request against the names as the shop manager
        // returns them, so a request is only placed first when a lowercase match exists.
        if (requestedCategory != null && !requestedCategory.isBlank()
                && categories.contains(requestedCategory.toLowerCase(Locale.ROOT))) {
            cycle.add(requestedCategory.toLowerCase(Locale.ROOT));
        }
        for (String category : categories) {
            String normalized = category.toLowerCase(Locale.ROOT);
            if (!cycle.contains(normalized)) {
                cycle.add(normalized);
            }
        }
        return cycle;
    }

    /**
     * A missing category is shown as the plain text of the "choose-category" message, so titles
     * and lore never show an empty name.
     */
    private String displayCategory(String categoryName) {
        if (categoryName == null || categoryName.isBlank()) {
            return plugin.getMessageUtil().plainText(plugin.getMessageUtil().deserialize(plugin.getMessageUtil().getMessage("batch-add.choose-category")));
        }
        return plugin.getShopManager().getCategoryDisplayName(categoryName);
    }

    private List<String> buildCurrencyCycle(String requestedCurrency) {
        List<Currency> currencies = new ArrayList<>(plugin.getCurrencyManager().getAllCurrencies());
        // Sorts the default currency first, because false sorts before true, and then the rest by
        // lowercase name.
        currencies.sort(Comparator.comparing((Currency currency) -> !currency.isDefault())
                .thenComparing(currency -> currency.getName().toLowerCase(Locale.ROOT)));

        List<String> cycle = new ArrayList<>();
        // A requested currency that the manager knows goes first, so currencyIndex 0 selects it;
        // otherwise the default currency starts selected.
        if (requestedCurrency != null && !requestedCurrency.isBlank()
                && plugin.getCurrencyManager().getCurrency(requestedCurrency) != null) {
            cycle.add(requestedCurrency.toLowerCase(Locale.ROOT));
        }

        for (Currency currency : currencies) {
            String name = currency.getName().toLowerCase(Locale.ROOT);
            if (!cycle.contains(name)) {
                cycle.add(name);
            }
        }

        // Applies only when the sorted list produced nothing, yet a default currency still exists.
        if (cycle.isEmpty() && plugin.getCurrencyManager().getDefaultCurrency() != null) {
            cycle.add(plugin.getCurrencyManager().getDefaultCurrency().getName().toLowerCase(Locale.ROOT));
        }
        return cycle;
    }

    /**
     * Merges stacks that are similar apart from amount: stacks of 64 and 10 matching dirt become
     * one entry with quantity 74 and a template of amount 1.
     */
    private List<BatchItem> buildEntries(List<ItemStack> sourceItems) {
        List<BatchItem> entries = new ArrayList<>();
        for (ItemStack item : sourceItems) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }

            ItemStack candidate = item.clone();
            // Reads the amount before resetting it, because the template must be at amount 1 for
            // isSimilar comparisons and for storage.
            int quantity = candidate.getAmount();
            candidate.setAmount(1);

            BatchItem existing = entries.stream()
                    .filter(entry -> entry.item().isSimilar(candidate))
                    .findFirst()
                    .orElse(null);
            if (existing == null) {
                entries.add(new BatchItem(candidate, quantity));
            } else {
                existing.totalQuantity += quantity;
            }
        }
        return entries;
    }

    /**
     * Items with custom meta get their own entry under a generated id; plain items are listed by
     * material name and given a material-wide price.
     */
    private boolean addItemToShop(String categoryName, String currency, ItemStack template, double buyPrice) {
        ItemStack normalized = template.clone();
        normalized.setAmount(1);

        if (shouldStoreAsCustomItem(template)) {
            // The id is the lowercase material name, an underscore and System.nanoTime(), run
            // through normalizeCustomItemId, so repeated adds of the same material get separate
            // ids.
            String generatedId = plugin.getShopManager().normalizeCustomItemId(
                    normalized.getType().name().toLowerCase(Locale.ROOT) + "_" + System.nanoTime()
            );
            return plugin.getShopManager().addCustomItemToCategory(categoryName, generatedId, normalized, buyPrice, currency);
        }

        // Adds the material to the category only when it is not already listed, so an existing
        // entry only has its price changed.
        boolean categoryOk = plugin.getShopManager().getCategoryItems(categoryName).contains(normalized.getType().name())
                || plugin.getShopManager().addItemToCategory(categoryName, normalized.getType().name());
        // Stores the base price by dividing out the buy multiplier, so a typed price of 150 with
        // multiplier 1.5 is stored as 100 and shown to buyers as 150.
        boolean priceOk = plugin.getPriceManager().setPrice(
                normalized.getType(),
                buyPrice / plugin.getShopManager().getBuyMultiplier(),
                currency
        );
        return categoryOk && priceOk;
    }

    /**
     * Any display name, lore, model data, unbreakable flag, enchantment, item flag or persistent
     * data key counts as custom; items without meta are always plain.
     */
    private boolean shouldStoreAsCustomItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta.hasDisplayName()
                || meta.hasLore()
                || meta.hasCustomModelData()
                || meta.isUnbreakable()
                || !meta.getEnchants().isEmpty()
                || !meta.getItemFlags().isEmpty()
                || !meta.getPersistentDataContainer().getKeys().isEmpty();
    }

    /**
     * Builds a title-cased name from the material name, so DIAMOND_SWORD becomes "Diamond Sword";
     * null yields "Unknown".
     */
    private String formatItemName(ItemStack item) {
        if (item == null) {
            return "Unknown";
        }
        return Arrays.stream(item.getType().name().toLowerCase(Locale.ROOT).split("_"))
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .reduce((left, right) -> left + " " + right)
                .orElse(item.getType().name());
    }

    /**
     * Only one trailing suffix is understood: "3m" gives 3,000,000.0 and "1b" gives
     * 1,000,000,000.0; text that parseDouble rejects throws NumberFormatException, which the
     * caller catches.
     */
    private double parseAmount(String input) {
        String value = sanitize(input).toLowerCase(Locale.ROOT);
        double multiplier = 1.0;

        if (value.endsWith("k")) {
            multiplier = 1_000.0;
            value = value.substring(0, value.length() - 1);
        } else if (value.endsWith("m")) {
            multiplier = 1_000_000.0;
            value = value.substring(0, value.length() - 1);
        } else if (value.endsWith("b")) {
            multiplier = 1_000_000_000.0;
            value = value.substring(0, value.length() - 1);
        }

        return Double.parseDouble(value) * multiplier;
    }

    /**
     * Holds one player's batch state; items is mutated as entries are priced, and awaitingIndex of
     * -1 means no entry is selected.
     */
    private static class Session {
        private final String selector;
        private String categoryName;
        private final List<String> categoryCycle;
        private final List<String> currencyCycle;
        private final List<BatchItem> items;

        /**
         * Indexes currencyCycle and is only changed to an index found there, so it stays within
         * the list's range.
         */
        private int currencyIndex = 0;
        private int awaitingIndex = -1;
        private boolean awaitingPriceInput = false;
        /**
         * Set before a planned switch between picker and dialog so the resulting inventory close
         * does not cancel the batch; openInventory clears it once the new picker is shown.
         */
        private boolean transitioning = false;

        private Session(String selector, String categoryName, List<String> currencyCycle, List<String> categoryCycle, List<BatchItem> items) {
            this.selector = selector;
            this.categoryName = categoryName;
            this.currencyCycle = currencyCycle;
            this.categoryCycle = categoryCycle;
            this.items = items;
        }

        private String getCurrentCurrency() {
            return currencyCycle.get(currencyIndex);
        }

        private int getInventorySize() {
            return "@hotbar".equals(selector) ? HOTBAR_GUI_SIZE : INVENTORY_SIZE;
        }

        private int getMaxItemSlots() {
            return "@hotbar".equals(selector) ? HOTBAR_GUI_SIZE : MAX_ITEM_SLOTS;
        }
    }

    /**
     * One merged shop entry: a template stack of amount 1 plus the summed count of all source
     * stacks similar to it.
     */
    private static class BatchItem {
        private final ItemStack item;
        /**
         * Not final, so buildEntries can add the amounts of later similar stacks.
         */
        private int totalQuantity;

        private BatchItem(ItemStack item, int totalQuantity) {
            this.item = item;
            this.totalQuantity = totalQuantity;
        }

        private ItemStack item() {
            return item;
        }

        private int totalQuantity() {
            return totalQuantity;
        }
    }
}
