// Stand-in for the Paper/Bukkit API type org.bukkit.block.BlockState (only the members RelishEconomy calls).
package org.bukkit.block;

public interface BlockState {

    /** Writes this snapshot into its block; false when the block changed type and force is off. */
    boolean update(boolean force, boolean applyPhysics);
}
