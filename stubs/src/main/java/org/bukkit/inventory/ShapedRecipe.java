// Stand-in for the Paper/Bukkit API class org.bukkit.inventory.ShapedRecipe (only the members RelishEconomy and the console call).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** Rows of symbols; a space is an empty cell. */
    public ShapedRecipe shape(String... shape) {
        rows = shape.clone();
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        if (String.join("", rows).indexOf(symbol) < 0) {
            throw new IllegalArgumentException("Symbol '" + symbol + "' does not appear in the shape");
        }
        ingredients.put(symbol, new RecipeChoice.MaterialChoice(material));
        return this;
    }

    /** Every symbol of the shape (spaces excepted) with its choice, null when none was set. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> map = new LinkedHashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') map.put(c, ingredients.get(c));
            }
        }
        return map;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
