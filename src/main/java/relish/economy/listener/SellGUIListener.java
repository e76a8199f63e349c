/*
 * Guards the sell menu's layout while letting players put items into it. The last row, slots
 * sellSize-9 up to sellSize-1, holds buttons, and clicks on button slots are dispatched to
 * navigation, sorting, quick grab, confirm or cancel. Blank filler panes are protected, and other
 * top slots stay free. After a change the confirm button is refreshed one tick later, so it sees
 * the inventory once the click has been applied. From the player's inventory, shift-clicks of
 * unsellable items and number-key swaps are blocked. Drags that touch the button row are
 * cancelled, and closes go to the GUI while it tracks an open menu.
 */
package relish.economy.listener;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import relish.economy.RelishEconomy;
import relish.economy.gui.SellGUI;

public class SellGUIListener implements Listener {
    
    private final RelishEconomy plugin;
    private final SellGUI sellGUI;
    
    public SellGUIListener(RelishEconomy plugin, SellGUI sellGUI) {
        this.plugin = plugin;
        this.sellGUI = sellGUI;
    }
    
    /**
     * HIGH priority, so these cancellations are in place before HIGHEST and MONITOR handlers run.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        Inventory clickedInv = event.getClickedInventory();
        // Clicks outside the window have no clicked inventory and are ignored.
        if (clickedInv == null) return;
        
        if (!sellGUI.isSellMenu(event.getView().getTopInventory())) return;
        
        if (clickedInv.equals(event.getView().getTopInventory())) {
            // An index within the clicked top inventory, compared against the GUI's button slots.
            int slot = event.getSlot();
            
            if (sellGUI.isButtonSlot(slot)) {
                event.setCancelled(true);
                
                if (sellGUI.isShopNavButton(slot)) {
                    plugin.getShopGUI().openShop(player);
                } else if (sellGUI.isLogsButton(slot)) {
                    // The menu's current contents are captured for the player before the logs view
                    // opens.
                    plugin.getTransactionLogGUI().openFromSell(
                        player,
                        sellGUI.captureContentsForNavigation(player, event.getView().getTopInventory())
                    );
                } else if (sellGUI.isSortButton(slot)) {
                    // Only a plain right click cycles backward; every other click type,
                    // SHIFT_RIGHT included, cycles forward.
                    boolean forward = event.getClick() != ClickType.RIGHT;
                    sellGUI.cycleSortMode(player, event.getView().getTopInventory(), forward);
                } else if (sellGUI.isQuickGrabButton(slot)) {
                    sellGUI.handleQuickGrab(player, event.getView().getTopInventory());
                } else if (sellGUI.isConfirmButton(slot)) {
                    sellGUI.handleConfirm(player, event.getView().getTopInventory());
                } else if (sellGUI.isCloseButton(slot)) {
                    sellGUI.handleCancel(player, event.getView().getTopInventory());
                }
                // Button clicks never fall through to the item-handling logic below.
                return;
            }
            
            // Blank decorative panes cannot be taken; see isGlassPane for what counts as blank.
            if (isGlassPane(event.getCurrentItem())) {
                event.setCancelled(true);
                return;
            }
            
            if (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT) {
                int sellSize = plugin.getGUIConfigManager().getSellSize();
                // For example, a sellSize of 54 gives 45, so slots 45 to 53 form the button row.
                int buttonRowStart = sellSize - 9;
                
                // Shift-clicking a non-button slot in the button row is cancelled. A shift-click
                // from the item area moves the item to the player's inventory, so only the refresh
                // is scheduled.
                if (slot >= buttonRowStart) {
                    event.setCancelled(true);
                } else {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> 
                        sellGUI.updateConfirmButton(event.getView().getTopInventory()), 1L);
                    return;
                }
            }
            
            // Delayed one tick so the slot change from this click has been applied before the
            // confirm button is recalculated.
            Bukkit.getScheduler().runTaskLater(plugin, () -> 
                sellGUI.updateConfirmButton(event.getView().getTopInventory()), 1L);
            
            if (event.isShiftClick() && clickedInv.equals(player.getInventory())) {
                event.setCancelled(true);
            }
        } else if (clickedInv.equals(player.getInventory())) {
            if (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT) {
                // Only sellable items may be shift-clicked into the sell menu
                if (event.getCurrentItem() != null) {
                    if (!plugin.getPriceManager().isSellable(event.getCurrentItem().getType())) {
                        event.setCancelled(true);
                    } else {
                        // A sellable item shift-clicked from the player's inventory lands in the
                        // menu, so the confirm button is refreshed one tick later.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> 
                            sellGUI.updateConfirmButton(event.getView().getTopInventory()), 1L);
                    }
                }
            }
            
            // Prevent hotbar swaps (number keys 1-9)
            if (event.getHotbarButton() >= 0) {
                // getHotbarButton is -1 when no number key was pressed, so only number-key clicks
                // are cancelled here.
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Inventory topInv = event.getView().getTopInventory();
        if (!sellGUI.isSellMenu(topInv)) return;
        
        int sellSize = plugin.getGUIConfigManager().getSellSize();
        int buttonRowStart = sellSize - 9;
        int buttonRowEnd = sellSize;
        
        // Raw slots below sellSize are in the top inventory. With sellSize 54, a drag touching raw
        // slot 45 to 53 is cancelled, while raw slot 60 in the player's inventory is allowed.
        for (Integer slot : event.getRawSlots()) {
            if (slot >= buttonRowStart && slot < buttonRowEnd) {
                event.setCancelled(true);
                return;
            }
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        
        if (!sellGUI.isSellMenu(event.getInventory())) return;
        
        // handleClose runs only while the GUI still records an open menu for this player.
        if (sellGUI.hasOpenMenu(player)) {
            sellGUI.handleClose(player, event.getInventory());
        }
    }
    
    /**
     * True only for an item whose material name contains GLASS_PANE and whose display name is
     * blank after trimming, such as " ". Panes without meta or without a display name return
     * false, so they stay movable.
     */
    private boolean isGlassPane(ItemStack item) {
        if (item == null) return false;
        
        String materialName = item.getType().name();
        if (!materialName.contains("GLASS_PANE")) return false;
        
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String displayName = item.getItemMeta().getDisplayName();
            return displayName.trim().isEmpty() || displayName.equals(" ");
        }
        
        return false;
    }
}
