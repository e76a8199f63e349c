// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.InventoryHolder: the type of
// Bukkit.createInventory's owner (RelishEconomy passes null).
package org.bukkit.inventory;

public interface InventoryHolder {
}
