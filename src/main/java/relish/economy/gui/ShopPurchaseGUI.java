/*
 * Runs a per-player purchase screen where a player picks a quantity of one shop entry, toggles it
 * as a favorite, goes back to the shop view, or buys it. Each player has one Session holding the
 * target, where to return, the chosen quantity and a purchase-in-progress flag, plus the Inventory
 * that was opened for them. Clicks are routed by slot through handleClick, and every change
 * re-renders the whole screen. A purchase reads the account asynchronously, then finishes on the
 * main server thread. The caller must call handleClose when the screen closes so both maps drop
 * the player.
 */
package relish.economy.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import relish.economy.RelishEconomy;
import relish.economy.util.ItemBuilder;

/**
 * Dedicated purchase screen for shop entries.
 */
public class ShopPurchaseGUI {

    private final RelishEconomy plugin;
    /**
     * One session per player UUID; calling open again replaces it, and handleClose or
     * reopenPrevious removes it.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Kept beside sessions so isPurchaseInventory can tell whether an inventory from an event
     * belongs to this screen, by scanning the stored values.
     */
    private final Map<UUID, Inventory> openInventories = new HashMap<>();

    public ShopPurchaseGUI(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the inventory from the configured size and title and starts the quantity at 1.
     * Session and inventory are stored and rendered before the inventory is shown, so the first
     * frame is already filled.
     */
    public void open(Player player, PurchaseTarget target, NavigationContext context) {
        Inventory inv = Bukkit.createInventory(null, getSize(),
                plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().getConfigString("shop-purchase-gui.title", "<#fdb833><bold>Buy Item")));
        Session session = new Session(target, context, 1);
        sessions.put(player.getUniqueId(), session);
        openInventories.put(player.getUniqueId(), inv);
        render(player, inv, session);
        player.openInventory(inv);
        playSound(player, "gui", "open");
    }

    public boolean isPurchaseInventory(Inventory inventory) {
        return inventory != null && openInventories.containsValue(inventory);
    }

    /**
     * Slot numbers must match the layout in render. A left click takes the small step and a right
     * click the large one. For example, slot 11 with a right click gives -64. Clicks on the
     * preview, on glass or with no session do nothing.
     */
    public void handleClick(Player player, int slot, boolean rightClick) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        switch (slot) {
            case 10 -> adjustQuantity(player, session, rightClick ? -16 : -1);
            case 11 -> adjustQuantity(player, session, rightClick ? -64 : -8);
            case 15 -> adjustQuantity(player, session, rightClick ? 64 : 8);
            case 16 -> adjustQuantity(player, session, rightClick ? 16 : 1);
            case 18 -> reopenPrevious(player, session);
            case 22 -> toggleFavorite(player, session);
            case 26 -> buy(player, session);
            default -> {
            }
        }
    }

    public void handleClose(Player player) {
        sessions.remove(player.getUniqueId());
        openInventories.remove(player.getUniqueId());
    }

    /**
     * The cap is the target's maxStackSize clamped to 1..64, and the quantity is then clamped to
     * 1..cap. For example, with maxStackSize 16 and quantity 10, adding 8 gives 18, which is
     * clamped to 16. A maxStackSize of 0 or less gives a cap of 1.
     */
    private void adjustQuantity(Player player, Session session, int delta) {
        int max = Math.max(1, Math.min(64, session.target.maxStackSize()));
        session.quantity = Math.max(1, Math.min(max, session.quantity + delta));
        // Renders into whatever top inventory the player is viewing, which is assumed to be this
        // screen since the click came from it.
        Inventory inv = player.getOpenInventory().getTopInventory();
        render(player, inv, session);
        playSound(player, "gui", "click");
    }

    private void toggleFavorite(Player player, Session session) {
        // The returned flag is true when the entry became a favorite, and it picks the message
        // key. Re-rendering updates both the favorite button and the preview glint.
        boolean added = plugin.getShopFavoritesManager().toggleFavorite(player.getUniqueId(), session.target.entryId());
        Inventory inv = player.getOpenInventory().getTopInventory();
        render(player, inv, session);
        playSound(player, "gui", "click");
        plugin.getMessageUtil().send(player, added ? "shop.favorites.added" : "shop.favorites.removed",
                Map.of("item", session.target.displayName()));
    }

    private void buy(Player player, Session session) {
        // Guards against repeat clicks while the account lookup is still pending. Every later
        // branch, including failure, clears the flag on the main thread.
        if (session.purchasing) {
            return;
        }
        var currency = plugin.getCurrencyManager().getCurrency(session.target.currency());
        if (currency == null) {
            plugin.getMessageUtil().send(player, "shop.purchase.currency-error");
            playSound(player, "gui", "error");
            return;
        }

        // The quantity is captured at click time, so clicks made while the lookup runs do not
        // change this purchase. For example, price 2.5 times quantity 12 gives a totalCost of
        // 30.0.
        final int quantity = session.quantity;
        double totalCost = session.target.buyPrice() * quantity;
        session.purchasing = true;
        // The future may complete off the main thread, so all Bukkit and inventory work below is
        // sent back through the scheduler.
        plugin.getAccountManager().getAccount(player.getUniqueId()).thenAccept(account -> {
            // First balance check against the fetched account snapshot, so an early rejection
            // needs no further work.
            double balance = account.getBalance(session.target.currency());
            if (balance < totalCost) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    session.purchasing = false;
                    if (!player.isOnline()) {
                        return;
                    }
                    playSound(player, "gui", "error");
                    plugin.getMessageUtil().send(player, "shop.purchase.insufficient-funds",
                            Map.of("required", currency.format(totalCost), "current", currency.format(balance)));
                });
                return;
            }

            // All later steps run on the main thread. The online check follows because the player
            // may have left while the lookup ran.
            Bukkit.getScheduler().runTask(plugin, () -> {
                session.purchasing = false;
                if (!player.isOnline()) {
                    return;
                }

                // The balance is read again here because it may have changed between the
                // asynchronous read and this task.
                double currentBalance = plugin.getAccountManager().getBalance(player.getUniqueId(), session.target.currency());
                if (currentBalance < totalCost) {
                    playSound(player, "gui", "error");
                    plugin.getMessageUtil().send(player, "shop.purchase.insufficient-funds",
                            Map.of("required", currency.format(totalCost), "current", currency.format(currentBalance)));
                    return;
                }

                // The template item is cloned so the shared target stack is never resized.
                ItemStack toGive = session.target.item().clone();
                toGive.setAmount(quantity);
                // Space is checked on a copy first, so a purchase that cannot fit leaves the real
                // inventory untouched.
                if (!canFitItem(player, toGive)) {
                    playSound(player, "gui", "error");
                    plugin.getMessageUtil().send(player, "shop.purchase.no-space",
                            Map.of("quantity", String.valueOf(quantity)));
                    return;
                }

                // addItem can still return leftovers if the inventory changed. In that case,
                // whatever was added is taken back and no money is charged. For example, with
                // quantity 32 and 5 left over, 27 items are removed.
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(toGive);
                if (!leftover.isEmpty()) {
                    int leftoverAmount = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                    int addedAmount = quantity - leftoverAmount;
                    if (addedAmount > 0) {
                        ItemStack toRemove = session.target.item().clone();
                        toRemove.setAmount(addedAmount);
                        player.getInventory().removeItem(toRemove);
                    }
                    playSound(player, "gui", "error");
                    plugin.getMessageUtil().send(player, "shop.purchase.no-space",
                            Map.of("quantity", String.valueOf(quantity)));
                    return;
                }

                // The charge comes only after the items were fully delivered, so a failed delivery
                // never costs money.
                plugin.getAccountManager().subtractBalance(player.getUniqueId(), session.target.currency(), totalCost);
                playSound(player, "transaction", "purchase");
                plugin.getMessageUtil().send(player, "shop.purchase.success",
                        Map.of("quantity", String.valueOf(quantity),
                                "item", session.target.displayName(),
                                "cost", currency.format(totalCost)));
                // The amount is logged as negative because it leaves the player's balance.
                plugin.getTransactionLogger().logTransaction(player.getUniqueId(), session.target.currency(), -totalCost, "SHOP_BUY",
                        "Bought " + quantity + "x " + session.target.logName());
                // Return to the previous view when the inventory is full; otherwise
                // re-render in place so the balance and preview reflect the new state.
                if (isInventoryFull(player)) {
                    reopenPrevious(player, session);
                } else {
                    Inventory inv = player.getOpenInventory().getTopInventory();
                    // The player may no longer be viewing this screen when the task runs, so
                    // another view is not overwritten.
                    if (isPurchaseInventory(inv)) {
                        render(player, inv, session);
                    }
                }
            });
        }).exceptionally(ex -> {
            // Reached when the account future fails or when the callback above throws. The flag is
            // reset so the player can try again, and returning null completes the derived future.
            Bukkit.getScheduler().runTask(plugin, () -> {
                session.purchasing = false;
                if (player.isOnline()) {
                    playSound(player, "gui", "error");
                    plugin.getMessageUtil().send(player, "shop.purchase.failed");
                }
            });
            return null;
        });
    }

    /**
     * Copies each storage slot into a 36-slot scratch inventory and tries the add there. Clones
     * keep the scratch stacks separate from the player's stacks. The result is true only when
     * nothing is left over.
     */
    private boolean canFitItem(Player player, ItemStack item) {
        Inventory testInv = Bukkit.createInventory(null, 36);
        for (int i = 0; i < player.getInventory().getStorageContents().length; i++) {
            ItemStack invItem = player.getInventory().getItem(i);
            if (invItem != null) {
                testInv.setItem(i, invItem.clone());
            }
        }
        HashMap<Integer, ItemStack> leftover = testInv.addItem(item.clone());
        return leftover.isEmpty();
    }

    private boolean isInventoryFull(Player player) {
        // Consider the inventory "full" only when every storage slot has an item
        for (int i = 0; i < player.getInventory().getStorageContents().length; i++) {
            // A null slot and an air slot both count as empty.
            if (player.getInventory().getItem(i) == null || player.getInventory().getItem(i).getType().isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The session is dropped before the shop view opens, so no stale state is left once that view
     * replaces this screen. An active search takes priority, then a category, then the main menu,
     * and each gets the saved page.
     */
    private void reopenPrevious(Player player, Session session) {
        sessions.remove(player.getUniqueId());
        openInventories.remove(player.getUniqueId());
        NavigationContext context = session.context;
        if (context.searchQuery() != null && !context.searchQuery().isBlank()) {
            plugin.getShopGUI().openSearchSilent(player, context.searchQuery(), context.page());
        } else if (context.category() != null && !context.category().isBlank()) {
            plugin.getShopGUI().openCategorySilent(player, context.category(), context.page());
        } else {
            plugin.getShopGUI().openMainMenuSilent(player, context.page());
        }
    }

    /**
     * Clears the inventory and places each control in the fixed slot handleClick expects.
     * fillGlass must run last because it fills only the slots still empty. setItem skips slots
     * beyond the inventory size, so a configured size below 27 drops those controls.
     */
    private void render(Player player, Inventory inv, Session session) {
        inv.clear();
        setItem(inv, 10, createAdjustButton("shop-purchase-gui.buttons.decrease-one", -1, rightHint(-16)));
        setItem(inv, 11, createAdjustButton("shop-purchase-gui.buttons.decrease-many", -8, rightHint(-64)));
        setItem(inv, 13, createPreviewItem(player, session));
        setItem(inv, 15, createAdjustButton("shop-purchase-gui.buttons.increase-many", 8, rightHint(64)));
        setItem(inv, 16, createAdjustButton("shop-purchase-gui.buttons.increase-one", 1, rightHint(16)));
        setItem(inv, 18, createSimpleButton("shop-purchase-gui.buttons.back"));
        setItem(inv, 22, createFavoriteButton(player, session));
        setItem(inv, 26, createConfirmButton(player, session));
        fillGlass(inv);
    }

    private ItemStack createPreviewItem(Player player, Session session) {
        ItemStack item = session.target.item().clone();
        // The displayed stack is capped at the item's own max stack size (at least 1), while the
        // quantity placeholder still shows the full chosen amount.
        item.setAmount(Math.min(session.quantity, Math.max(1, item.getMaxStackSize())));

        var currency = plugin.getCurrencyManager().getCurrency(session.target.currency());
        // The currency formatter is used when the currency exists; otherwise two decimals are
        // used. A trailing ".00" is trimmed, so 5.00 shows as "5" while 2.50 stays "2.50".
        String unitPrice = currency != null ? currency.format(session.target.buyPrice())
                : String.format(Locale.ROOT, "%.2f", session.target.buyPrice());
        if (unitPrice.endsWith(".00")) {
            unitPrice = unitPrice.substring(0, unitPrice.length() - 3);
        }
        String totalPrice = currency != null ? currency.format(session.target.buyPrice() * session.quantity)
                : String.format(Locale.ROOT, "%.2f", session.target.buyPrice() * session.quantity);
        if (totalPrice.endsWith(".00")) {
            totalPrice = totalPrice.substring(0, totalPrice.length() - 3);
        }
        boolean favorite = plugin.getShopFavoritesManager().isFavorite(player.getUniqueId(), session.target.entryId());

        List<String> lore = plugin.getGUIConfigManager().getConfigStringList("shop-purchase-gui.preview.lore");
        Map<String, String> placeholders = Map.of(
                "item", session.target.displayName(),
                "quantity", String.valueOf(session.quantity),
                "unit_price", unitPrice,
                "total_price", totalPrice,
                "currency", session.target.currency()
        );

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().replacePlaceholders(
                    plugin.getGUIConfigManager().getConfigString("shop-purchase-gui.preview.name", "<#fdc43f><bold>{item}"), placeholders)));
            List<Component> components = new ArrayList<>();
            for (String line : lore) {
                components.add(plugin.getMessageUtil().deserialize(plugin.getGUIConfigManager().replacePlaceholders(line, placeholders)));
            }
            meta.lore(components);
            if (favorite) {
                // The hidden enchantment only adds a glint that marks favorites.
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The total is computed the same way as in the preview, and the player's current balance is
     * added so the button shows both before buying. Both values get the ".00" trim.
     */
    private ItemStack createConfirmButton(Player player, Session session) {
        var currency = plugin.getCurrencyManager().getCurrency(session.target.currency());
        String totalPrice = currency != null ? currency.format(session.target.buyPrice() * session.quantity)
                : String.format(Locale.ROOT, "%.2f", session.target.buyPrice() * session.quantity);
        if (totalPrice.endsWith(".00")) {
            totalPrice = totalPrice.substring(0, totalPrice.length() - 3);
        }
        // Show the player's current balance in the confirm button.
        String balance = currency != null
                ? currency.format(plugin.getAccountManager().getBalance(player.getUniqueId(), session.target.currency()))
                : String.format(java.util.Locale.US, "%.2f",
                        plugin.getAccountManager().getBalance(player.getUniqueId(), session.target.currency()));
        if (balance.endsWith(".00")) {
            balance = balance.substring(0, balance.length() - 3);
        }
        return createButton("shop-purchase-gui.buttons.confirm", Map.of(
                "quantity", String.valueOf(session.quantity),
                "total_price", totalPrice,
                "item", session.target.displayName(),
                "balance", balance
        ));
    }

    private ItemStack createFavoriteButton(Player player, Session session) {
        boolean favorite = plugin.getShopFavoritesManager().isFavorite(player.getUniqueId(), session.target.entryId());
        // Each state text comes from config, with a built-in fallback for each state.
        String stateConfigPath = "shop-purchase-gui.favorite-state." + (favorite ? "active" : "inactive");
        String favoriteState = plugin.getGUIConfigManager().getConfigString(stateConfigPath,
                favorite ? "<white>Active" : "<gray>Inactive");
        return createButton("shop-purchase-gui.buttons.favorite", Map.of("state", favoriteState));
    }

    /**
     * Positive values get an explicit plus sign, so the labels read "+8" or "-8". The right-click
     * hint uses the same format.
     */
    private ItemStack createAdjustButton(String path, int value, String rightHint) {
        return createButton(path, Map.of(
                "amount", value > 0 ? ("+" + value) : String.valueOf(value),
                "right_click_amount", rightHint
        ));
    }

    private String rightHint(int amount) {
        return amount > 0 ? "+" + amount : String.valueOf(amount);
    }

    private ItemStack createSimpleButton(String path) {
        return createButton(path, Map.of());
    }

    /**
     * Reads material, name and lore under the given config path, with STONE and "Button" as
     * defaults, and replaces placeholders in the name and every lore line.
     */
    private ItemStack createButton(String path, Map<String, String> placeholders) {
        Material material = plugin.getGUIConfigManager().getConfigMaterial(path + ".material", Material.STONE);
        String name = plugin.getGUIConfigManager().replacePlaceholders(plugin.getGUIConfigManager().getConfigString(path + ".name", "Button"), placeholders);
        List<String> lore = plugin.getGUIConfigManager().getConfigStringList(path + ".lore");
        List<String> replacedLore = new ArrayList<>();
        for (String line : lore) {
            replacedLore.add(plugin.getGUIConfigManager().replacePlaceholders(line, placeholders));
        }
        return ItemBuilder.createSimpleButton(material, name, replacedLore, plugin.getMessageUtil());
    }

    /**
     * A single filler stack is built once and placed in each slot that render left empty.
     */
    private void fillGlass(Inventory inv) {
        Material glass = plugin.getGUIConfigManager().getConfigMaterial("shop-purchase-gui.glass-panes.material", Material.GRAY_STAINED_GLASS_PANE);
        String name = plugin.getGUIConfigManager().getConfigString("shop-purchase-gui.glass-panes.name", " ");
        ItemStack filler = ItemBuilder.createSimpleButton(glass, name, List.of(), plugin.getMessageUtil());
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
    }

    /**
     * Ignores slots outside the inventory so a smaller configured size does not throw.
     */
    private void setItem(Inventory inv, int slot, ItemStack item) {
        if (slot < 0 || slot >= inv.getSize()) {
            return;
        }
        inv.setItem(slot, item);
    }

    private int getSize() {
        // Bukkit chest inventories need a multiple of 9. The default of 27 gives the three rows
        // the fixed slots assume.
        return plugin.getGUIConfigManager().getConfigInt("shop-purchase-gui.size", 27);
    }

    /**
     * A screen-specific sound under shop-purchase-gui.sounds.<action> is parsed as an upper-cased
     * Sound name. A blank entry, or an invalid one (which also logs a warning), falls back to the
     * shared sound for the category and action.
     */
    private void playSound(Player player, String category, String action) {
        String configured = plugin.getGUIConfigManager().getConfigString("shop-purchase-gui.sounds." + action, "");
        Sound sound;
        if (configured == null || configured.isBlank()) {
            sound = plugin.getGUIConfigManager().getSound(category, action);
        } else {
            try {
                sound = Sound.valueOf(configured.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Invalid shop purchase GUI sound: " + configured);
                sound = plugin.getGUIConfigManager().getSound(category, action);
            }
        }
        player.playSound(player.getLocation(), sound,
                plugin.getGUIConfigManager().getSoundVolume(),
                plugin.getGUIConfigManager().getSoundPitch());
    }

    /**
     * Describes one buyable entry. item is a template that is always cloned before use,
     * maxStackSize caps the quantity, and logName is used only in the transaction log text.
     */
    public record PurchaseTarget(
            String entryId,
            ItemStack item,
            double buyPrice,
            String currency,
            String displayName,
            String logName,
            int maxStackSize
    ) {
    }

    /**
     * Records where the player came from, so reopenPrevious can return to the same search,
     * category or menu page.
     */
    public record NavigationContext(String category, int page, String searchQuery) {
    }

    /**
     * Mutable state for one player's open screen. quantity stays within 1 and the cap from
     * adjustQuantity, and purchasing is true only while a buy is in progress.
     */
    private static final class Session {
        private final PurchaseTarget target;
        private final NavigationContext context;
        private int quantity;
        private boolean purchasing;

        private Session(PurchaseTarget target, NavigationContext context, int quantity) {
            this.target = target;
            this.context = context;
            this.quantity = quantity;
        }
    }
}
