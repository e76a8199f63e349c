// Stand-in server: an item lying in the stand-in world (org.bukkit.entity.Item).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItemEntity extends StandInEntity implements Item {

    private ItemStack stack;

    StandInItemEntity(StandInWorld world, Location location, ItemStack stack) {
        super(world, location, EntityType.ITEM);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        // Keeps the caller's stack itself; Bukkit's setItemStack stores a copy.
        this.stack = stack;
    }
}
