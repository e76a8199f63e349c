// Stand-in for the Paper/Bukkit API type org.bukkit.block.Block (only the members RelishEconomy and the stand-ins call).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    /** A new Location each call. */
    Location getLocation();

    /** A snapshot of the block; changes reach the block through {@link BlockState#update(boolean, boolean)}. */
    BlockState getState();
}
