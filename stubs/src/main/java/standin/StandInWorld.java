// Stand-in server: the world (org.bukkit.World): blocks by coordinates, the entities in it, dropped items.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {

    private record Position(int x, int y, int z) {
    }

    private final String name;
    private final Map<Position, StandInBlock> blocks = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The same Block object for the same coordinates; AIR until set. */
    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Position(x, y, z), p -> new StandInBlock(this, x, y, z));
    }

    /**
     * The item lands exactly at the given location and the drop is printed, whereas Bukkit moves a
     * naturally dropped item by a small random offset.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack dropped = item.clone();
        StandInServer.get().print("dropped " + dropped.getType().name() + " x" + dropped.getAmount() + " at "
                + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
        StandInItemEntity entity = new StandInItemEntity(this, location, dropped);
        addEntity(entity);
        return entity;
    }

    /** Only text displays can be spawned; the function sees the entity before it joins the world, as in Paper. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (clazz != TextDisplay.class) {
            throw new IllegalArgumentException("The stand-in world cannot spawn " + clazz.getSimpleName());
        }
        T entity = clazz.cast(new StandInTextDisplay(this, location));
        if (function != null) {
            function.accept(entity);
        }
        addEntity((StandInEntity) entity);
        return entity;
    }

    /** Entities (online players included) whose position lies within x, y, z of the location on each axis. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : all()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> clazz) {
        List<T> found = new ArrayList<>();
        for (Entity entity : all()) {
            if (clazz.isInstance(entity)) {
                found.add(clazz.cast(entity));
            }
        }
        return found;
    }

    void addEntity(StandInEntity entity) {
        entities.add(entity);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    boolean hasEntity(StandInEntity entity) {
        return entities.contains(entity);
    }

    private List<Entity> all() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                all.add(player);
            }
        }
        return all;
    }
}
