// Stand-in for the Paper/Bukkit API type org.bukkit.World (only the members RelishEconomy and the stand-ins call).
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> clazz);
}
