// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.RecipeChoice: what a recipe slot accepts.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Accepts any item of one of these materials, whatever its meta. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this.choices = new ArrayList<>(Arrays.asList(choices));
        }

        public List<Material> getChoices() {
            return new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }
    }
}
