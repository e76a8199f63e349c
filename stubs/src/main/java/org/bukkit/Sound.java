// Stand-in for the Paper/Bukkit API type org.bukkit.Sound (an enum here; the code uses valueOf and constants): the
// sound the code names and the sounds gui.yml names. No full game list.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK,
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_CHEST_OPEN,
    BLOCK_CHEST_CLOSE,
    BLOCK_IRON_DOOR_OPEN,
    BLOCK_IRON_DOOR_CLOSE,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_ITEM_PICKUP,
    ENTITY_VILLAGER_NO
}
