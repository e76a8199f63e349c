/*
 * Routes four Bukkit events to ItemPriceLoreService, and each handler checks its own service
 * toggle on every event, so a change to that setting takes effect without re-registering the
 * listener. Pickup and craft rewrite only the single stack involved, through apply. Inventory open
 * and join re-tag the player's whole inventory through refreshInventory.
 */
package relish.economy.listener;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import relish.economy.RelishEconomy;
import relish.economy.manager.ItemPriceLoreService;

/**
 * Adds the sell/buy price lore to items when they are picked up, crafted,
 * or when a player opens an inventory or joins (each as configured).
 */
public class ItemPriceLoreListener implements Listener {
    private final ItemPriceLoreService itemPriceLoreService;

    public ItemPriceLoreListener(RelishEconomy plugin) {
        this.itemPriceLoreService = plugin.getItemPriceLoreService();
    }

    /**
     * With ignoreCancelled, a pickup that another handler blocked leaves the dropped item without
     * the lore.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Mobs that pick up items are skipped, so only stacks headed for players get price lore.
        if (!(event.getEntity() instanceof Player)) return;
        if (!itemPriceLoreService.shouldUpdateOnPickup()) {
            return;
        }

        Item itemEntity = event.getItem();
        // apply returns a stack, and that stack is put back on the dropped item entity rather than
        // changed in place.
        itemEntity.setItemStack(itemPriceLoreService.apply(itemEntity.getItemStack()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!itemPriceLoreService.shouldUpdateOnCraft()) {
            return;
        }

        // Replaces the item in the result slot, so the crafted stack already carries the price
        // lore.
        event.setCurrentItem(itemPriceLoreService.apply(event.getCurrentItem()));
    }

    /**
     * This handler has no ignoreCancelled, so even a cancelled inventory open still refreshes the
     * lore.
     */
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!itemPriceLoreService.shouldUpdateOnInventoryOpen()) {
            return;
        }
        // Refreshes the opener's own inventory, not the container that was opened.
        itemPriceLoreService.refreshInventory(player.getInventory());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!itemPriceLoreService.shouldUpdateOnJoin()) {
            return;
        }
        itemPriceLoreService.refreshInventory(event.getPlayer().getInventory());
    }
}
