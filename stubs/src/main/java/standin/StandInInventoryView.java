// Stand-in server: what a player sees (org.bukkit.inventory.InventoryView): an open inventory on top, the player's
// inventory below, and the item on the cursor. With nothing open, the player's own crafting view.
package standin;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class StandInInventoryView implements InventoryView {
    private static final Map<Player, StandInInventoryView> CRAFTING = Collections.synchronizedMap(new WeakHashMap<>());

    private final Inventory top;
    private final Player player;
    private ItemStack cursor;

    /** A view being opened: what the player's own view held on the cursor goes back into the inventory first. */
    public StandInInventoryView(Inventory top, Player player) {
        this(top, player, true);
    }

    private StandInInventoryView(Inventory top, Player player, boolean opening) {
        this.top = top;
        this.player = player;
        StandInInventoryView own = opening ? CRAFTING.get(player) : null;
        if (own != null) own.returnCursor();
    }

    /** The player's own view when no inventory is open: a 5-slot crafting grid on top; one per player. */
    public static StandInInventoryView crafting(Player player) {
        return CRAFTING.computeIfAbsent(player, p ->
                new StandInInventoryView(new StandInInventory(5, Component.text("Crafting"), InventoryType.CRAFTING), p, false));
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        Component title = top instanceof StandInInventory inv ? inv.title() : Component.empty();
        return PlainTextComponentSerializer.plainText().serialize(title);
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    /** Puts the cursor item back into the player's inventory; what does not fit is dropped at the player's feet. */
    public void returnCursor() {
        if (cursor == null) return;
        ItemStack item = cursor;
        cursor = null;
        for (ItemStack left : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }
}
