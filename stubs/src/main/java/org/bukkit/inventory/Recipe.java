// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.Recipe.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
