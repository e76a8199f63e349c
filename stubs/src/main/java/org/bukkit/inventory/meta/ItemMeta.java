// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.meta.ItemMeta (only the members RelishEconomy calls).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends PersistentDataHolder {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    /** The display name as legacy (section-sign) text, "" when none is set. */
    String getDisplayName();

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    void setCustomModelData(Integer data);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();
}
