// Stand-in for SmartSpawner's github.nighter.smartspawner.api.SmartSpawnerAPI (only the member RelishEconomy calls).
package github.nighter.smartspawner.api;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public interface SmartSpawnerAPI {

    /** One SPAWNER item for the entity type, named e.g. "Zombie Spawner". */
    ItemStack createSpawnerItem(EntityType entityType);
}
