// Stand-in for the Paper/Bukkit API enum org.bukkit.event.inventory.InventoryAction: what a click will do,
// decided before the click event is fired (the stand-in console carries it out when the event is not cancelled).
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY
}
