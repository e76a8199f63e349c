/*
 * Tracks vault blocks by the id VaultManager.vaultId derives from a block location. Placing a
 * vault item either restores a portable vault or registers a new one, right-clicking a registered
 * vault opens the PIN pad, and breaking one deletes its data. The click and drag handlers make the
 * whole PIN pad read-only but lock only the vault GUI's button row, and they forward button clicks
 * to the GUI classes. Close events go to whichever GUI was closed. A repeating task started in the
 * constructor polls what each online player looks at, and hoveredVaults keeps the last poll's
 * result so that vaults no longer looked at get switched off.
 */
package relish.economy.listener;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.gui.VaultGUI;
import relish.economy.gui.VaultPasswordGUI;
import relish.economy.manager.VaultManager;

/**
 * Vault blocks: placing (new or portable), opening through the PIN pad, breaking,
 * the vault and PIN GUIs, and the balance hologram shown while a player looks at a vault.
 */
public class VaultListener implements Listener {
    // VaultGUI keeps its buttons in the last row of its 54 slots
    private static final int BUTTON_ROW_START = 45;
    private static final int BUTTON_ROW_END = 54;
    /**
     * Ticks between hover polls; at 20 ticks a second, 10 means two polls a second.
     */
    private static final long HOVER_CHECK_TICKS = 10L;
    /**
     * Reach passed to getTargetBlockExact, so a vault only counts as looked at within 5 blocks.
     */
    private static final int HOVER_RANGE = 5;

    private final RelishEconomy plugin;
    private final VaultManager vaultManager;
    private final VaultGUI vaultGUI;
    private final VaultPasswordGUI vaultPasswordGUI;
    /**
     * Vault ids that the last poll marked hovered; each poll replaces the set, and a broken vault
     * is removed from it.
     */
    private Set<String> hoveredVaults = new HashSet<>();

    public VaultListener(RelishEconomy plugin) {
        this.plugin = plugin;
        this.vaultManager = plugin.getVaultManager();
        this.vaultGUI = plugin.getVaultGUI();
        this.vaultPasswordGUI = plugin.getVaultPasswordGUI();
        // The delay and the period are both 10 ticks, so the first poll runs half a second after
        // construction, and every poll runs on the main thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateHoveredVaults, HOVER_CHECK_TICKS, HOVER_CHECK_TICKS);
    }

    /**
     * MONITOR with ignoreCancelled runs after the other handlers and skips placements they
     * cancelled, so a vault is recorded only when the block really stays.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (!vaultGUI.isVaultItem(item)) {
            return;
        }

        String vaultId = VaultManager.vaultId(event.getBlockPlaced().getLocation());
        // A portable vault item carries an id string in its persistent data; a plain vault item
        // has none, which gives null.
        String portableId = item.getItemMeta().getPersistentDataContainer().get(vaultGUI.portableVaultKey, PersistentDataType.STRING);
        // If the item's id is unknown to VaultManager, the block is registered as a new vault
        // instead of failing.
        if (portableId != null && vaultManager.hasPortableVault(portableId)) {
            vaultManager.restoreVault(portableId, vaultId);
            // The display sync comes after restoreVault so it shows the restored data; a newly
            // registered vault gets no sync call here.
            vaultManager.syncVaultDisplay(vaultId);
            plugin.debug("Vault restored at " + vaultId + " from portable vault " + portableId);
        } else {
            vaultManager.registerVault(vaultId);
            plugin.debug("Vault registered at " + vaultId);
        }
    }

    // Runs before PhysicalCurrencyListener's interact handler, which leaves cancelled block clicks alone
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; left clicks, clicks in the air and physical
        // triggers pass through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        String vaultId = VaultManager.vaultId(event.getClickedBlock().getLocation());
        if (!vaultManager.isRegisteredVault(vaultId)) {
            return;
        }

        // Cancelling suppresses the block's normal right-click use and, as noted above, keeps the
        // later currency handler off this click.
        event.setCancelled(true);
        vaultPasswordGUI.open(event.getPlayer(), !vaultManager.hasPassword(vaultId), vaultId);
    }

    /**
     * A break cancelled by another handler keeps the vault's data, because of ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        String vaultId = VaultManager.vaultId(event.getBlock().getLocation());
        if (!vaultManager.isRegisteredVault(vaultId)) {
            return;
        }

        // Clearing the flag and the local set before deleteVault stops the next poll from calling
        // setHovered and updateVaultHologram for a deleted id.
        vaultManager.setHovered(vaultId, false);
        hoveredVaults.remove(vaultId);
        vaultManager.deleteVault(vaultId);
        plugin.debug("Vault at " + vaultId + " broken by " + event.getPlayer().getName() + "; its data was removed");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();

        if (vaultPasswordGUI.isPasswordInventory(top)) {
            // The PIN pad is read-only
            event.setCancelled(true);
            // Raw slots below the top size are PIN pad slots. A click in the player's own
            // inventory, or outside the window (raw slot -999), is cancelled but not forwarded.
            if (rawSlot >= 0 && rawSlot < top.getSize()) {
                vaultPasswordGUI.handleClick(player, rawSlot);
            }
            return;
        }

        // With a 54-slot top inventory, raw slots 45 to 53 lie in the top inventory, since the
        // player's inventory starts at raw slot 54.
        if (vaultGUI.isVaultInventory(top) && isButtonRowSlot(rawSlot)) {
            // Storage slots 0-44 and the player's inventory stay usable
            event.setCancelled(true);
            vaultGUI.handleButtonClick(player, rawSlot);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        boolean passwordGui = vaultPasswordGUI.isPasswordInventory(top);
        if (!passwordGui && !vaultGUI.isVaultInventory(top)) {
            return;
        }

        // One protected slot cancels the whole drag: for the PIN pad that is any top slot, for the
        // vault only the button row. For example, a vault drag over slots 44 and 45 is cancelled
        // because of 45.
        for (Integer slot : event.getRawSlots()) {
            if (passwordGui ? slot < top.getSize() : isButtonRowSlot(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private boolean isButtonRowSlot(int rawSlot) {
        return rawSlot >= BUTTON_ROW_START && rawSlot < BUTTON_ROW_END;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        Inventory inventory = event.getInventory();
        if (vaultGUI.isVaultInventory(inventory)) {
            vaultGUI.handleClose(player);
        } else if (vaultPasswordGUI.isPasswordInventory(inventory)) {
            vaultPasswordGUI.handleClose(player);
        }
    }

    private void updateHoveredVaults() {
        Set<String> lookedAt = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Block target = player.getTargetBlockExact(HOVER_RANGE);
            if (target == null) {
                continue;
            }
            String vaultId = VaultManager.vaultId(target.getLocation());
            if (vaultManager.isRegisteredVault(vaultId)) {
                lookedAt.add(vaultId);
            }
        }

        // Switches off vaults hovered last poll but not now. For example, with last {A,B} and now
        // {B,C}, A is turned off here and then B and C are set on below.
        for (String vaultId : hoveredVaults) {
            if (!lookedAt.contains(vaultId)) {
                vaultManager.setHovered(vaultId, false);
                vaultManager.updateVaultHologram(vaultId);
            }
        }
        // Every vault looked at now is set and refreshed on each poll, even if it was already
        // hovered, so its hologram updates while it is watched.
        for (String vaultId : lookedAt) {
            vaultManager.setHovered(vaultId, true);
            vaultManager.updateVaultHologram(vaultId);
        }
        // This set is the baseline for the next poll; a vault seen by several players is in it
        // only once.
        hoveredVaults = lookedAt;
    }
}
