// Stand-in for the Paper/Bukkit API type org.bukkit.block.Vault (only the members RelishEconomy calls).
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

public interface Vault extends BlockState {

    void setLootTable(LootTable table);

    void setDisplayedLootTable(LootTable table);

    void setDisplayedItem(ItemStack item);

    ItemStack getDisplayedItem();
}
