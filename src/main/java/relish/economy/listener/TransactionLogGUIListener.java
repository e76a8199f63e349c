package relish.economy.listener;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import relish.economy.RelishEconomy;
import relish.economy.gui.TransactionLogGUI;

/**
 * Handles all transaction log GUI interactions
 */
public class TransactionLogGUIListener implements Listener {
    private final RelishEconomy plugin;
    private final TransactionLogGUI transactionLogGUI;

    public TransactionLogGUIListener(RelishEconomy plugin, TransactionLogGUI transactionLogGUI) {
        this.plugin = plugin;
        this.transactionLogGUI = transactionLogGUI;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        Inventory inv = event.getView().getTopInventory();

        // Check if this is a transaction log GUI inventory
        if (!transactionLogGUI.isTransactionLogInventory(inv)) {
            return;
        }

        // Prevent taking items out of GUI or moving items within GUI
        if (event.getClickedInventory() == null) {
            // Clicks outside the window hit no inventory and are left uncancelled.
            return;
        }

        if (!event.getClickedInventory().equals(event.getView().getTopInventory())) {
            // Click was in player's inventory, allow it unless it moves items into or out of the log
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                // Shift-click and double-click could move items into or out of the log, so both
                // are cancelled.
                event.setCancelled(true);
            }
            return;
        }

        // This is the index within the clicked inventory. Because that is the top inventory here,
        // it equals the raw slot.
        int slot = event.getSlot();

        // Cancel the event to prevent item manipulation
        event.setCancelled(true);

        if (transactionLogGUI.isBackButton(slot)) {
            transactionLogGUI.restorePrevious(player);
            return;
        }

        if (transactionLogGUI.isPreviousPageButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            transactionLogGUI.goToPreviousPage(player);
            return;
        }

        if (transactionLogGUI.isSortButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            // Only a plain right click cycles backward. All other click types cycle forward.
            boolean forward = event.getClick() != ClickType.RIGHT;
            transactionLogGUI.cycleSortMode(player, forward);
            return;
        }

        if (transactionLogGUI.isNextPageButton(slot)) {
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            transactionLogGUI.goToNextPage(player);
            return;
        }

        if (transactionLogGUI.isCloseButton(slot)) {
            // Unlike the shop menu's close button, this one plays a "close" sound.
            plugin.getGUIConfigManager().playSound(player, "gui", "close");
            player.closeInventory();
            return;
        }

        // Ignore clicks on transaction entries or glass pane borders
        if (transactionLogGUI.isDisplaySlot(slot) || isGlassPane(event.getCurrentItem())) {
            return;
        }

        // All other clicks are ignored (read-only GUI)
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory inv = event.getView().getTopInventory();
        // Drags are cancelled whenever the log is the top inventory, even if they touch only
        // player slots.
        if (!transactionLogGUI.isTransactionLogInventory(inv)) {
            return;
        }

        // Cancel all drag operations in transaction log GUI
        event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();

        // Only cleanup if it's a transaction log GUI
        if (!transactionLogGUI.isTransactionLogInventory(event.getInventory())) {
            return;
        }
        // Only transaction log inventories are cleaned up. Closes of other inventories are
        // ignored.
        transactionLogGUI.handleClose(player);
    }

    /**
     * Any pane counts here, whatever its name, unlike the shop listener, which requires a blank
     * display name.
     */
    private boolean isGlassPane(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        return item.getType().name().contains("GLASS_PANE");
    }
}
