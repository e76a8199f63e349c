// Stand-in for the Paper/Bukkit API type org.bukkit.event.entity.EntityEvent (an event about an entity).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {

    protected Entity entity;

    public EntityEvent(Entity what) {
        this.entity = what;
    }
}
