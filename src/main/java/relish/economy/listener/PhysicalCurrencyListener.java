/*
 * Handles the physical-currency events. Sneak-right-clicking the configured block opens the ATM
 * GUI; otherwise a held banknote is deposited into the player's balance on the configured click.
 * Clicks and drags in the ATM window are split three ways: free deposit-tray slots, cancelled
 * button slots that go to AtmGUI, and shift-clicks from the player's inventory routed to the tray.
 * Tray changes reach AtmGUI one tick later. Chat answers to the ATM amount prompt are caught early
 * and replayed on the main thread, and crafted banknotes are swapped for a copy stamped with the
 * crafter's name.
 */
package relish.economy.listener;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import relish.economy.RelishEconomy;
import relish.economy.gui.AtmGUI;
import relish.economy.manager.PhysicalCurrencyManager;
import relish.economy.model.Currency;
import relish.economy.util.ValidationUtil;

/**
 * Physical currency: the ATM block and its GUI, the ATM chat amount prompt,
 * depositing a held banknote by clicking, and stamping crafted banknotes with their crafter.
 */
public class PhysicalCurrencyListener implements Listener {
    private final RelishEconomy plugin;
    private final AtmGUI atmGUI;
    private final PhysicalCurrencyManager physicalCurrencyManager;

    public PhysicalCurrencyListener(RelishEconomy plugin) {
        this.plugin = plugin;
        this.atmGUI = plugin.getAtmGUI();
        this.physicalCurrencyManager = plugin.getPhysicalCurrencyManager();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // A block interaction another handler already took (a vault, a protected area) is left alone
        if (block != null && event.isCancelled()) {
            return;
        }

        // The ATM check runs first, so sneak-right-clicking the ATM block while holding a banknote
        // opens the ATM and deposits nothing.
        if (openAtm(event, block)) {
            return;
        }
        depositHeldCurrency(event);
    }

    private boolean openAtm(PlayerInteractEvent event, Block block) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("atm.enabled", true)) {
            return false;
        }
        if (block.getType() != ValidationUtil.resolveMaterial(plugin.getConfig().getString("atm.block.material", "LOOM"))) {
            return false;
        }

        Player player = event.getPlayer();
        if (plugin.getConfig().getBoolean("atm.block.require-sneak", true) && !player.isSneaking()) {
            return false;
        }

        // Cancelling stops the block's own interaction, such as the loom screen, from opening over
        // the ATM.
        event.setCancelled(true);
        atmGUI.open(player);
        return true;
    }

    private void depositHeldCurrency(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        if (!physicalCurrencyManager.isPhysicalCurrency(item)) {
            return;
        }

        String currencyName = physicalCurrencyManager.getCurrencyType(item);
        // This is the value of one item; the deposit multiplies it by the stack size at the moment
        // it runs.
        double valuePerItem = physicalCurrencyManager.getCurrencyAmount(item);
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null) {
            return;
        }

        // Same settings and defaults as the deposit instruction on the item's lore
        if (!plugin.isCurrencyPhysicalActionEnabled(currencyName, "deposit-enabled")
                || !plugin.isCurrencyPhysicalActionEnabled(currencyName, "deposit-action.enabled")) {
            return;
        }
        ConfigurationSection section = plugin.getCurrencyManager().getCurrencyConfigSection(currencyName);
        boolean left = event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK;
        boolean right = event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        // Only the exact word "LEFT", in any case, picks left clicks; any other value, including
        // the default "RIGHT", picks right clicks.
        if (!("LEFT".equalsIgnoreCase(section.getString("physical-item.deposit-action.click", "RIGHT")) ? left : right)) {
            return;
        }
        Player player = event.getPlayer();
        if (section.getBoolean("physical-item.deposit-action.require-sneak", true) && !player.isSneaking()) {
            return;
        }

        // The deposit takes the stack in the selected hotbar slot
        PlayerInventory inventory = player.getInventory();
        int heldSlot = inventory.getHeldItemSlot();
        // The event item must match the selected hotbar slot; a banknote held in the off hand with
        // something else in the main hand is ignored.
        if (!item.isSimilar(inventory.getItem(heldSlot))) {
            return;
        }
        // Cancelled before the access check, so a denied player's click still does not perform its
        // normal action.
        event.setCancelled(true);
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "physical_currency")) {
            return;
        }

        // A clone taken now lets the later task check that the same kind of stack is still in the
        // slot.
        ItemStack snapshot = item.clone();
        // The account loads asynchronously, and the inventory and balance work then moves back to
        // the main thread through runTask.
        plugin.getAccountManager().getAccount(player.getUniqueId()).thenAccept(account ->
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }

                ItemStack held = inventory.getItem(heldSlot);
                // The player may have swapped or emptied the slot before the task runs; isSimilar
                // ignores amount, so a stack that changed only in size still deposits at its
                // current size.
                if (held == null || !held.isSimilar(snapshot)) {
                    return;
                }

                // For example, 3 banknotes worth 100 each give a total of 300.
                double total = valuePerItem * held.getAmount();
                // The slot is emptied before the balance is raised, and the balance is read before
                // and after addBalance to fill the old and new balance messages.
                inventory.setItem(heldSlot, null);

                double oldBalance = plugin.getAccountManager().getBalance(player.getUniqueId(), currencyName);
                plugin.getAccountManager().addBalance(player.getUniqueId(), currencyName, total);
                double newBalance = plugin.getAccountManager().getBalance(player.getUniqueId(), currencyName);
                plugin.getMessageUtil().send(player, "currency.deposit-success", Map.of("amount", currency.format(total)));
                plugin.getMessageUtil().send(player, "sell.balance-old", Map.of("balance", currency.format(oldBalance)));
                plugin.getMessageUtil().send(player, "sell.balance-new", Map.of("balance", currency.format(newBalance)));
                plugin.getTransactionLogger().logTransaction(player.getUniqueId(), currencyName, total, "DEPOSIT", "Physical currency deposit");
                plugin.getGUIConfigManager().playSound(player, "transaction", "grab");
            })
        );
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        if (!atmGUI.isAtmInventory(top)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        // A negative raw slot means the click landed outside the window, and it is ignored.
        if (rawSlot < 0) {
            return;
        }

        // Raw slots below the top inventory's size belong to the ATM window; the rest are the
        // player's inventory.
        if (rawSlot < top.getSize()) {
            if (atmGUI.isDepositSlot(rawSlot)) {
                // The deposit tray works like a chest
                scheduleTrayChanged(player);
                return;
            }

            event.setCancelled(true);
            // A hotbar button of 0 or more means a number-key press; those are cancelled but never
            // trigger a button.
            if (atmGUI.isButtonSlot(rawSlot) && event.getHotbarButton() < 0) {
                atmGUI.handleClick(player, rawSlot, event.isRightClick());
            }
            return;
        }

        // Player's own inventory: a shift-click goes to the deposit tray only
        if (event.isShiftClick()) {
            event.setCancelled(true);
            atmGUI.movePlayerItemToDepositSlots(player, event.getSlot());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        if (!atmGUI.isAtmInventory(top)) {
            return;
        }

        boolean touchesTray = false;
        // A drag touching any ATM slot outside the tray is cancelled as a whole; slots in the
        // player's inventory are skipped.
        for (Integer slot : event.getRawSlots()) {
            if (slot >= top.getSize()) {
                continue;
            }
            if (!atmGUI.isDepositSlot(slot)) {
                event.setCancelled(true);
                return;
            }
            touchesTray = true;
        }

        if (touchesTray) {
            scheduleTrayChanged(player);
        }
    }

    private void scheduleTrayChanged(Player player) {
        // Waits one tick so the refresh and tray handling see the tray after the click or drag has
        // been applied.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            atmGUI.refresh(player);
            atmGUI.handleDepositTrayChanged(player);
        }, 1L);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        if (!atmGUI.isAtmInventory(event.getInventory())) {
            return;
        }
        atmGUI.handleClose(player);
    }

    /**
     * LOWEST priority runs this handler before other chat handlers, and cancelling it keeps the
     * typed amount from being broadcast.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!atmGUI.isAwaitingChatInput(player)) {
            return;
        }

        event.setCancelled(true);
        // The message is captured here because the handler runs off the main thread.
        String message = event.getMessage();
        // The answer reopens the ATM, which must happen on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                atmGUI.submitChatAmount(player, message);
            }
        });
    }

    @EventHandler
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack result = event.getCurrentItem();
        if (!physicalCurrencyManager.isPhysicalCurrency(result)) {
            return;
        }
        // The crafted result is replaced by a copy of the template stamped with the crafter's
        // name.
        event.setCurrentItem(physicalCurrencyManager.createOwnedPhysicalCurrencyFromTemplate(result, player.getName()));
    }
}
