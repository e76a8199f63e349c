// Stand-in server: an org.bukkit.entity.Player. One object per name for the server's life (the plug-in keys maps by
// it); what it is sent prints as "[NAME] plain text" and is kept in messages() for tests.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final StandInPdc data = new StandInPdc();
    private final StandInPlayerInventory inventory;
    private volatile boolean op;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile boolean sneaking;
    private volatile boolean persistent = true;
    private volatile Block targetBlock;
    private volatile StandInInventoryView openView;
    private StandInInventoryView closingView;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.op = op;
        this.inventory = new StandInPlayerInventory();
    }

    /** The id an offline-mode server gives a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void joined(boolean op) {
        this.op = op;
        this.online = true;
    }

    void left() {
        online = false;
        playedBefore = true;
    }

    /** The plain text of every message this player received, oldest first. */
    public List<String> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    public void sendMessage(Component message) {
        if (!online) {
            return;
        }
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        for (String line : text.split("\n", -1)) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void showDialog(DialogLike dialog) {
        Dialogs.show(this, dialog);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The console has no speakers: a sound is played to nobody and prints nothing.
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /** Ops have every permission; others those plugin.yml grants by default (true, or not op). */
    @Override
    public boolean hasPermission(String permission) {
        return op || server.grantedByDefault(permission);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** True once the player has left the server at least once. */
    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    /** What the player looks at (the console's look verb); null: nothing. */
    public void setTargetBlock(Block block) {
        this.targetBlock = block;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Block block = targetBlock;
        if (block == null) {
            return null;
        }
        Location at = getLocation();
        Location target = block.getLocation();
        double dx = target.getX() + 0.5 - at.getX();
        double dy = target.getY() + 0.5 - at.getY();
        double dz = target.getZ() + 0.5 - at.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? block : null;
    }

    /** Where players stand: the world's spawn point. */
    @Override
    public Location getLocation() {
        return new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("A player is not removed from the world; it quits");
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Closes the open view (InventoryCloseEvent), then opens a view of inventory unless an InventoryOpenEvent
     * handler cancels it, and prints what opened.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInInventoryView view = new StandInInventoryView(top, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        server.print("[" + name + "] opened \"" + view.getTitle() + "\" (" + top.getSize() + " slots)");
        return view;
    }

    /**
     * Fires InventoryCloseEvent for the open view, then closes it (unless a handler opened another meanwhile) and
     * puts the cursor item back into the player's inventory.
     */
    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null || view == closingView) {
            return;
        }
        closingView = view;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closingView = null;
        }
        if (openView == view) {
            openView = null;
        }
        view.returnCursor();
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        return view != null ? view : StandInInventoryView.crafting(this);
    }
}
