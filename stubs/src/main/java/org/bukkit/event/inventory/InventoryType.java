// Stand-in for the Paper/Bukkit API enum org.bukkit.event.inventory.InventoryType (the kinds the stand-in server makes).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    CRAFTING,
    PLAYER
}
