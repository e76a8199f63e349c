/*
 * Static helpers that make an item of a material, fill placeholders into its name and each lore
 * line, parse the result as MiniMessage through MessageUtil, and hide the attribute and
 * enchantment tooltip lines. createSimpleButton is createButton with an empty placeholder map.
 */
package relish.economy.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import net.kyori.adventure.text.Component;

/**
 * Builds GUI buttons from MiniMessage name and lore templates.
 */
public final class ItemBuilder {

    private ItemBuilder() {
    }

    public static ItemStack createButton(Material material, String name, List<String> lore,
                                         MessageUtil messageUtil, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Always set a name: border panes are recognised by a blank display name
        meta.displayName(messageUtil.deserialize(replacePlaceholders(name, placeholders)));
        // An empty lore list leaves the item's lore untouched instead of setting an empty one.
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>(lore.size());
            for (String line : lore) {
                lines.add(messageUtil.deserialize(replacePlaceholders(line, placeholders)));
            }
            meta.lore(lines);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createSimpleButton(Material material, String name, List<String> lore, MessageUtil messageUtil) {
        return createButton(material, name, lore, messageUtil, Map.of());
    }

    /** As GUIConfigManager.replacePlaceholders: {key} replaced, a trailing ".00" stripped from numbers. */
    private static String replacePlaceholders(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // The lookbehind and lookahead strip ".00" only right after a digit and before a
            // non-digit or the end of the text. "12.00 coins" becomes "12 coins", while "12.005"
            // and "12.50" stay as they are.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue().replaceAll("(?<=\\d)\\.00(?=\\D|$)", ""));
        }
        return result;
    }
}
