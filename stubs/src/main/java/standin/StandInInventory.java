// Stand-in server: an inventory made by Bukkit.createInventory (org.bukkit.inventory.Inventory). Identity equality:
// the plug-in keeps inventories in maps and finds them again with equals.
package standin;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;

public class StandInInventory implements Inventory {
    private final ItemStack[] slots;
    private final Component title;
    private final InventoryType type;

    public StandInInventory(int size, Component title) {
        this(size, title, InventoryType.CHEST);
    }

    public StandInInventory(int size) {
        this(size, Component.text("Chest"));
    }

    StandInInventory(int size, Component title, InventoryType type) {
        this.slots = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null entry fails with a NullPointerException in moveInto; Bukkit's addItem rejects
            // a null item with IllegalArgumentException.
            int left = moveInto(items[i], 0, slots.length);
            if (left > 0) leftovers.put(i, withAmount(items[i], left));
        }
        return leftovers;
    }

    /** Adds the item to slots from..to-1 (similar stacks first, then empty slots); returns the amount that did not fit. */
    int moveInto(ItemStack item, int from, int to) {
        int left = item.getAmount();
        // The cap is only the item's own max stack size; Bukkit also caps each stack at the
        // inventory's max stack size.
        int max = item.getMaxStackSize();
        for (int slot = from; slot < to && left > 0; slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.isSimilar(item) && stack.getAmount() < max) {
                int add = Math.min(max - stack.getAmount(), left);
                stack.setAmount(stack.getAmount() + add);
                left -= add;
            }
        }
        for (int slot = from; slot < to && left > 0; slot++) {
            if (getItem(slot) == null) {
                int put = Math.min(max, left);
                slots[slot] = withAmount(item, put);
                left -= put;
            }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.isSimilar(items[i])) {
                    int take = Math.min(stack.getAmount(), left);
                    stack.setAmount(stack.getAmount() - take);
                    if (stack.getAmount() == 0) slots[slot] = null;
                    left -= take;
                }
            }
            if (left > 0) leftovers.put(i, withAmount(items[i], left));
        }
        return leftovers;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) return false;
        }
        return true;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }
}
