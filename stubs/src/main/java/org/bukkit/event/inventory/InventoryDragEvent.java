// Stand-in for the Paper/Bukkit API class org.bukkit.event.inventory.InventoryDragEvent (only the members RelishEconomy calls):
// the cursor's items spread over several raw slots.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Map<Integer, ItemStack> newItems;

    /** newItems: raw slot -> the item the slot would hold after the drag. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = Collections.unmodifiableMap(new LinkedHashMap<>(newItems));
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
