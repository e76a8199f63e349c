// Stand-in server: a player's inventory (org.bukkit.inventory.PlayerInventory): 36 storage slots, 0-8 the hotbar,
// 9-35 the main inventory, and the held hotbar slot.
package standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import net.kyori.adventure.text.Component;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private int heldSlot;

    public StandInPlayerInventory() {
        super(36, Component.text("Inventory"), InventoryType.PLAYER);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** The held stack itself, or air when the hand is empty. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }
}
