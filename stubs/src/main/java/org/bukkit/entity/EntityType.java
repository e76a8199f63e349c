// Stand-in for the Paper/Bukkit API enum org.bukkit.entity.EntityType: the entities the stand-in server has,
// plus a few mobs for SmartSpawner spawner entries.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ITEM,
    TEXT_DISPLAY,
    ZOMBIE,
    SKELETON,
    CREEPER,
    SPIDER,
    COW,
    PIG,
    SHEEP,
    CHICKEN,
    BLAZE,
    IRON_GOLEM
}
