// Stand-in for the Paper/Bukkit API enum org.bukkit.block.BlockFace (the faces a click can carry).
package org.bukkit.block;

public enum BlockFace {
    NORTH,
    EAST,
    SOUTH,
    WEST,
    UP,
    DOWN,
    SELF
}
