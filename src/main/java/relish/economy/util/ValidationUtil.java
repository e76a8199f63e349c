package relish.economy.util;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Material name parsing and display helpers shared by the price, shop and lore code.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /** A material name from the config files (any case, "minecraft:" allowed); null when unknown, air or not an item. */
    public static Material resolveMaterial(String name) {
        Material material = Material.matchMaterial(name);
        return material != null && !material.isAir() && material.isItem() ? material : null;
    }

    public static String formatMaterialName(Material material) {
        return formatName(material.name());
    }

    /** CAVE_SPIDER → "Cave Spider". */
    public static String formatName(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
