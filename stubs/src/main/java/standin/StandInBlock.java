// Stand-in server: a block of the stand-in world (org.bukkit.block.Block), with its type and, for a VAULT,
// the vault's loot tables and displayed item.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

public class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;

    LootTable lootTable;
    LootTable displayedLootTable;
    ItemStack displayedItem;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return type;
    }

    /** A new type is a new block: what the old vault held is gone. */
    @Override
    public void setType(Material type) {
        if (type != this.type) {
            lootTable = null;
            displayedLootTable = null;
            displayedItem = null;
        }
        this.type = type;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public BlockState getState() {
        return type == Material.VAULT ? new StandInVaultState(this) : new State(this);
    }

    /** The snapshot of a block without block-entity data: only its type. */
    public static class State implements BlockState {

        protected final StandInBlock block;
        protected final Material type;

        State(StandInBlock block) {
            this.block = block;
            this.type = block.getType();
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (block.getType() != type) {
                if (!force) {
                    return false;
                }
                block.setType(type);
            }
            return true;
        }
    }
}
