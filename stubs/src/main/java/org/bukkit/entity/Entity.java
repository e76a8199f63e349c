// Stand-in for the Paper/Bukkit API type org.bukkit.entity.Entity (only the members RelishEconomy and the stand-ins call).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** Takes the entity out of its world. */
    void remove();

    /** True while the entity is in its world. */
    boolean isValid();

    PersistentDataContainer getPersistentDataContainer();

    void setPersistent(boolean persistent);

    String getName();
}
