// Stand-in for the Paper/Bukkit API type org.bukkit.entity.Item, an item lying on the ground
// (only the members RelishEconomy and the stand-ins call).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    /** The stack itself: changes to it are changes to the item on the ground. */
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
