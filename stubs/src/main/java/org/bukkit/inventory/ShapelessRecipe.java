// Stand-in for the Paper/Bukkit API class org.bukkit.inventory.ShapelessRecipe: RelishEconomy only reads the
// ingredients of one it finds among the server's recipes, and nothing here makes one.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Keyed;

public abstract class ShapelessRecipe implements Recipe, Keyed {
    public abstract List<RecipeChoice> getChoiceList();
}
