// Stand-in for the Paper/Bukkit API class org.bukkit.inventory.SmithingRecipe: a base and an addition made into the
// result. RelishEconomy only reads the inputs of one it finds among the server's recipes, and nothing here makes one.
package org.bukkit.inventory;

import org.bukkit.Keyed;

public abstract class SmithingRecipe implements Recipe, Keyed {
    public abstract RecipeChoice getBase();

    public abstract RecipeChoice getAddition();
}
