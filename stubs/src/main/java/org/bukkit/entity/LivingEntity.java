// Stand-in for the Paper/Bukkit API type org.bukkit.entity.LivingEntity (only the members RelishEconomy and the stand-ins call).
package org.bukkit.entity;

import org.bukkit.block.Block;

public interface LivingEntity extends Entity {

    /** The block the entity looks at within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
