// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.Inventory (only the members RelishEconomy and the stand-ins call).
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** The item in a slot (the inventory's own stack, so changing it changes the slot), or null when empty. */
    ItemStack getItem(int index);

    /** Puts a copy of the item in the slot; null or air empties it. */
    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    /** Merges into similar stacks up to their max stack size, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes the amounts from similar stacks; returns what could not be removed by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    boolean isEmpty();

    void clear();

    InventoryType getType();
}
