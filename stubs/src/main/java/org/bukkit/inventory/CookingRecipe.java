// Stand-in for the Paper/Bukkit API class org.bukkit.inventory.CookingRecipe: one input cooked into the result.
// RelishEconomy only reads the input of one it finds among the server's recipes, and nothing here makes one.
package org.bukkit.inventory;

import org.bukkit.Keyed;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    public abstract RecipeChoice getInputChoice();
}
