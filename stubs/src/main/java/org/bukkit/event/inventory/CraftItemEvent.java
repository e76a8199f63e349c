// Stand-in for the Paper/Bukkit API class org.bukkit.event.inventory.CraftItemEvent: taking the result of a recipe.
// Like Bukkit's, it is an InventoryClickEvent on the result slot and shares that event's handler list.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view, rawSlot, click);
    }
}
