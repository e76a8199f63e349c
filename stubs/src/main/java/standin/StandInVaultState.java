// Stand-in server: the block state of a VAULT block (org.bukkit.block.Vault), a snapshot written back by update().
package standin;

import org.bukkit.block.Vault;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

public class StandInVaultState extends StandInBlock.State implements Vault {

    private LootTable lootTable;
    private LootTable displayedLootTable;
    private ItemStack displayedItem;

    StandInVaultState(StandInBlock block) {
        super(block);
        this.lootTable = block.lootTable;
        this.displayedLootTable = block.displayedLootTable;
        this.displayedItem = block.displayedItem == null ? null : block.displayedItem.clone();
    }

    @Override
    public void setLootTable(LootTable table) {
        this.lootTable = table;
    }

    @Override
    public void setDisplayedLootTable(LootTable table) {
        this.displayedLootTable = table;
    }

    @Override
    public void setDisplayedItem(ItemStack item) {
        this.displayedItem = item == null ? null : item.clone();
    }

    @Override
    public ItemStack getDisplayedItem() {
        return displayedItem == null ? null : displayedItem.clone();
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) {
            return false;
        }
        block.lootTable = lootTable;
        block.displayedLootTable = displayedLootTable;
        block.displayedItem = displayedItem == null ? null : displayedItem.clone();
        return true;
    }
}
