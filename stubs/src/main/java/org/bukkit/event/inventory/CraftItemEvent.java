// Stand-in for the Paper/Bukkit API class org.bukkit.event.inventory.CraftItemEvent: taking the result of a recipe.
// Like Bukkit's, it is an InventoryClickEvent on the result slot and shares that event's handler list.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view, rawSlot, click, action);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }
}
