// Stand-in for the Paper/Bukkit API type org.bukkit.loot.LootTable (RelishEconomy only passes it to a Vault).
package org.bukkit.loot;

public interface LootTable {
}
