// Stand-in for the Paper/Bukkit API enum org.bukkit.inventory.ItemFlag (only the constants RelishEconomy uses).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES
}
