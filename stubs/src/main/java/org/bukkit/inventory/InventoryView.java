// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.InventoryView (only the members RelishEconomy and the stand-ins call).
// Raw slots below the top inventory's size are the top inventory; the next 27 are the player's main slots 9-35,
// the last 9 the hotbar slots 0-8.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** The title as plain text. */
    String getTitle();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** The inventory a raw slot belongs to, null outside the view. */
    Inventory getInventory(int rawSlot);

    /** The slot index, within its own inventory, of a raw slot. */
    int convertSlot(int rawSlot);

    int countSlots();

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}
