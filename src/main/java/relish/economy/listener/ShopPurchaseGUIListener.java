/*
 * Guards the purchase screen's inventory. Every click in its top inventory is cancelled and passed
 * to ShopPurchaseGUI.handleClick with the raw slot and whether it was a right click, while clicks
 * in the player's own inventory go through unless they are shift or double clicks. Drags are
 * cancelled while the purchase screen is the top inventory, and closing it calls handleClose.
 */
package relish.economy.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import relish.economy.RelishEconomy;
import relish.economy.gui.ShopPurchaseGUI;

public class ShopPurchaseGUIListener implements Listener {
    private final ShopPurchaseGUI shopPurchaseGUI;

    public ShopPurchaseGUIListener(RelishEconomy plugin, ShopPurchaseGUI shopPurchaseGUI) {
        this.shopPurchaseGUI = shopPurchaseGUI;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!shopPurchaseGUI.isPurchaseInventory(event.getView().getTopInventory())) return;
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            // A click in the player's inventory may not move items into or out of the purchase screen
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }

        event.setCancelled(true);
        // The click is confirmed to be in the top inventory, so the raw slot passed on is the
        // purchase screen's own slot index.
        shopPurchaseGUI.handleClick(player, event.getRawSlot(), event.isRightClick());
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (shopPurchaseGUI.isPurchaseInventory(event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!shopPurchaseGUI.isPurchaseInventory(event.getInventory())) return;
        shopPurchaseGUI.handleClose(player);
    }
}
