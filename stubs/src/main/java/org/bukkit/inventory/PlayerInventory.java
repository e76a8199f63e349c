// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.PlayerInventory: 36 storage slots
// (0-8 the hotbar, 9-35 the main inventory) and the held hotbar slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
