// Stand-in for the Paper/Bukkit API class org.bukkit.inventory.StonecuttingRecipe: one input cut into the result.
// RelishEconomy only reads the input of one it finds among the server's recipes, and nothing here makes one.
package org.bukkit.inventory;

import org.bukkit.Keyed;

public abstract class StonecuttingRecipe implements Recipe, Keyed {
    public abstract RecipeChoice getInputChoice();
}
