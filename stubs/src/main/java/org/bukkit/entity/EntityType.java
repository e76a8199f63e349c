// Stand-in for the Paper/Bukkit API enum org.bukkit.entity.EntityType: the entities the stand-in server has,
// PLAYER (which SmartSpawnerHook refuses by name) and ZOMBIE for SmartSpawner spawner entries.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ITEM,
    TEXT_DISPLAY,
    ZOMBIE
}
