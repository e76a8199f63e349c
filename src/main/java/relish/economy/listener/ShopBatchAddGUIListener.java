/*
 * Makes the shop batch-add inventory read-only while routing clicks on it to the GUI. A click
 * counts only when the view's top inventory is a batch inventory. Clicks in the top inventory are
 * always cancelled and then passed on by raw slot, either to the close button or to handleClick.
 * Drags are cancelled outright. Every close of the inventory, including one triggered by the close
 * button, ends in handleClose.
 */
package relish.economy.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import relish.economy.RelishEconomy;
import relish.economy.gui.ShopBatchAddGUI;

public class ShopBatchAddGUIListener implements Listener {
    
    private final RelishEconomy plugin;
    private final ShopBatchAddGUI batchAddGUI;
    
    public ShopBatchAddGUIListener(RelishEconomy plugin, ShopBatchAddGUI batchAddGUI) {
        this.plugin = plugin;
        this.batchAddGUI = batchAddGUI;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!batchAddGUI.isBatchInventory(event.getInventory())) return;
        
        // Clicks in the player's own inventory are left alone, so the player can still move their
        // items while the window is open.
        if (event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory())) {
            event.setCancelled(true);
            event.setResult(org.bukkit.event.Event.Result.DENY);
            
            // The clicked inventory is the top one, so the raw slot equals its index in the batch
            // inventory.
            int slot = event.getRawSlot();
            
            if (batchAddGUI.isCloseButton(slot)) {
                // Closing fires an InventoryCloseEvent, so onInventoryClose then calls handleClose
                // for this player.
                player.closeInventory();
                return;
            }
            
            batchAddGUI.handleClick(player, slot);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!batchAddGUI.isBatchInventory(event.getInventory())) return;
        
        batchAddGUI.handleClose(player);
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag in this view is denied, even one that touches only the player's own inventory.
        if (!batchAddGUI.isBatchInventory(event.getInventory())) return;
        
        event.setCancelled(true);
        event.setResult(org.bukkit.event.Event.Result.DENY);
    }
}
