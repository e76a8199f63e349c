package relish.economy.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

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
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;

        event.setCancelled(true);
        shopPurchaseGUI.handleClick(player, event.getRawSlot(), event.isRightClick());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!shopPurchaseGUI.isPurchaseInventory(event.getInventory())) return;
        shopPurchaseGUI.handleClose(player);
    }
}
