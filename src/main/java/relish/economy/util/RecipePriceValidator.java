package relish.economy.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

import relish.economy.RelishEconomy;

/**
 * Validates configured sell prices against the server's recipes to prevent
 * indirect arbitrage (buying craft ingredients cheaper than the crafted item's sell
 * price).
 * <p>
 * The validator computes, for each recipe output, the total ingredient sell cost
 * (sum of the per-unit sell prices of its inputs, using the cheapest alternative for
 * choice-based inputs like planks). The crafted item's sell price is then capped at
 * the given fraction of that cost per output item.
 * </p>
 */
public class RecipePriceValidator {

    private final RelishEconomy plugin;

    public RecipePriceValidator(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Applies arbitrage caps to the given sell-price map.
     *
     * @param prices    material -> sell price (mutated in place)
     * @param maxRatio  maximum allowed fraction of ingredient-cost-per-output (e.g. 0.95)
     * @param logChanges whether to log capped entries at INFO level
     * @return number of entries modified
     */
    public int applyCaps(Map<Material, Double> prices, double maxRatio, boolean logChanges) {
        // Out-of-range ratios are clamped into [0.01, 1.0]. For example, 1.5 becomes 1.0, and 0 or
        // -2 becomes 0.01.
        if (maxRatio <= 0 || maxRatio > 1.0) {
            maxRatio = Math.max(0.01, Math.min(1.0, maxRatio));
        }

        Map<Material, Double> maxSellPerItem = new HashMap<>();

        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (recipe == null) continue;

            ItemStack result = recipe.getResult();
            if (result == null || result.getType().isAir()) continue;

            Material output = result.getType();
            // Guarding against an amount of 0 keeps the division below finite.
            int resultAmount = Math.max(1, result.getAmount());

            double ingredientCost = computeIngredientCost(recipe, prices);
            if (ingredientCost <= 0) continue; // skip if any input lacks a valid price

            // With an ingredient cost of 18, 9 output items and a ratio of 0.95, the cap is 18 / 9
            // * 0.95 = 1.9 per item.
            double capped = (ingredientCost / resultAmount) * maxRatio;
            // When several recipes make the same item, the lowest cap wins.
            maxSellPerItem.merge(output, capped, Math::min);
        }

        int adjusted = 0;
        // Prices change only after the whole recipe scan, so a cap applied here never lowers the
        // caps of items crafted from this item in the same call.
        for (Map.Entry<Material, Double> entry : maxSellPerItem.entrySet()) {
            Material material = entry.getKey();
            // Rounding down to 4 decimals keeps the cap at or below the computed limit. For
            // example, 1.23456 becomes 1.2345.
            double cap = roundPrice(entry.getValue());
            Double current = prices.get(material);
            // Only materials already priced are changed, and no entries are added. A NaN price
            // also fails "<= cap" and is replaced.
            if (current != null && !(current <= cap)) {
                prices.put(material, cap);
                adjusted++;
                if (logChanges) {
                    plugin.getLogger().info(String.format(
                        "Anti-arbitrage: capped %s sell price %.4f -> %.4f",
                        material.name(), current, cap));
                } else {
                    plugin.debug(String.format(
                        "Anti-arbitrage: capped %s sell price %.4f -> %.4f",
                        material.name(), current, cap));
                }
            }
        }
        return adjusted;
    }

    private double computeIngredientCost(Recipe recipe, Map<Material, Double> prices) {
        if (recipe instanceof ShapedRecipe shaped) {
            // One choice per slot of the shape, so a key used in several slots counts each time
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            // Shape characters with no entry in the choice map, such as blank slots, give null,
            // which minChoicePrice counts as free.
            return sumChoices(String.join("", shaped.getShape()).chars()
                .mapToObj(symbol -> choices.get((char) symbol)).toList(), prices);
        }
        if (recipe instanceof ShapelessRecipe shapeless) {
            return sumChoices(shapeless.getChoiceList(), prices);
        }
        if (recipe instanceof CookingRecipe<?> cooking) {
            // A cooking recipe costs one unit of its input.
            return minChoicePrice(cooking.getInputChoice(), prices);
        }
        if (recipe instanceof StonecuttingRecipe stonecutting) {
            return minChoicePrice(stonecutting.getInputChoice(), prices);
        }
        if (recipe instanceof SmithingRecipe smithing) {
            double total = sumChoices(Arrays.asList(smithing.getBase(), smithing.getAddition()), prices);
            return total > 0 ? total : -1;
        }
        // Unknown recipe type - skip to avoid incorrect caps
        return -1;
    }

    /**
     * Returns -1 as soon as one slot has no usable price, so a partly priced recipe is never
     * capped.
     */
    private double sumChoices(Iterable<RecipeChoice> choices, Map<Material, Double> prices) {
        double total = 0;
        for (RecipeChoice choice : choices) {
            double unit = minChoicePrice(choice, prices);
            if (unit < 0) return -1; // an empty slot (no choice) costs nothing
            total += unit;
        }
        return total;
    }

    private double minChoicePrice(RecipeChoice choice, Map<Material, Double> prices) {
        if (choice == null) return 0;
        if (choice instanceof RecipeChoice.MaterialChoice materialChoice) {
            Collection<Material> materials = materialChoice.getChoices();
            if (materials == null || materials.isEmpty()) return -1;
            double min = Double.MAX_VALUE;
            for (Material material : materials) {
                // The slot costs its cheapest positively priced option. If oak is 0.5 and birch is
                // 0.3, the slot costs 0.3.
                if (material == null || material.isAir()) continue;
                Double price = prices.get(material);
                if (price != null && price > 0) {
                    min = Math.min(min, price);
                }
            }
            return min == Double.MAX_VALUE ? -1 : min;
        }
        // ExactChoice / other types: skip for safety
        return -1;
    }

    private static double roundPrice(double value) {
        return Math.floor(value * 10_000.0) / 10_000.0;
    }
}
