// Stand-in for the Paper/Bukkit API interface org.bukkit.entity.HumanEntity (only the members RelishEconomy and the
// stand-ins call): a player's inventory and the inventory view it has open.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    /** The same object each time. */
    PlayerInventory getInventory();

    /** Closes the open view first; null when an InventoryOpenEvent handler cancels the opening. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view, or the player's own crafting view when nothing is open. */
    InventoryView getOpenInventory();
}
