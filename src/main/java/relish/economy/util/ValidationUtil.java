package relish.economy.util;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Material name parsing and display helpers shared by the price, shop and lore code.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * Resolves a material name from the config files: case-insensitive, trimmed, "minecraft:" prefix allowed.
     *
     * @return the material, or null when unknown, legacy, air or not an item
     */
    public static Material resolveMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        if (key.regionMatches(true, 0, "minecraft:", 0, "minecraft:".length())) {
            key = key.substring("minecraft:".length());
        }
        key = key.replace(' ', '_').toUpperCase(Locale.ROOT);
        if (key.isEmpty() || key.startsWith("LEGACY_")) {
            return null;
        }

        Material material;
        try {
            material = Material.valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (material.isAir() || !material.isItem()) {
            return null;
        }
        return material;
    }

    /**
     * DIAMOND_SWORD → "Diamond Sword".
     */
    public static String formatMaterialName(Material material) {
        if (material == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
