// Stand-in server: what every non-player entity of the stand-in world has (org.bukkit.entity.Entity).
package standin;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class StandInEntity implements Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final StandInWorld world;
    /**
     * Set once in the constructor; a Bukkit entity's location follows its movement.
     */
    private final Location location;
    private final EntityType type;
    private final PersistentDataContainer persistentData = new StandInPdc();
    private boolean persistent = true;

    protected StandInEntity(StandInWorld world, Location location, EntityType type) {
        this.world = world;
        this.location = location.clone();
        this.type = type;
    }

    /** "IRON_GOLEM" -> "Iron Golem". */
    public static String displayName(EntityType type) {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public void remove() {
        world.removeEntity(this);
    }

    @Override
    public boolean isValid() {
        return world.hasEntity(this);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public String getName() {
        // Always derived from the type; Bukkit returns a custom name when one is set.
        return displayName(type);
    }
}
