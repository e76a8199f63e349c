/*
 * Shows a 54-slot keypad inventory where a player either sets a new numeric PIN for a vault or
 * enters the PIN to unlock it. open records the player's per-UUID state (digit buffer,
 * set-or-check mode, inventory and vault id) before drawing the keypad, because render and
 * pinDisplay read that state. handleClick and handleClose must be fed the player's click and close
 * events from outside this class, and handleClose drops all of the player's state. On confirm,
 * submitPin either stores the PIN or checks it through the vault manager, and on success hands the
 * player to the vault GUI's openVerified.
 */
package relish.economy.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

import relish.economy.RelishEconomy;
import relish.economy.util.ItemBuilder;

public class VaultPasswordGUI {

    private final RelishEconomy plugin;

    /**
     * Every per-player map and set below is keyed by player UUID and filled together in open and
     * emptied together in handleClose; concurrent collections let them be read from any thread
     * without external locking.
     */
    private final Map<UUID, StringBuilder> pinBuffers      = new ConcurrentHashMap<>();
    private final Set<UUID>                openPlayers     = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Boolean>       settingPinMap   = new ConcurrentHashMap<>();
    private final Map<UUID, Inventory>     openInvMap      = new ConcurrentHashMap<>();
    private final Map<UUID, String>        vaultIdMap      = new ConcurrentHashMap<>(); // vaultId per player

    /**
     * DIGIT_SLOTS and DIGIT_VALUE are parallel arrays: the button at DIGIT_SLOTS[i] types
     * DIGIT_VALUE[i], so slot 20 (index 5) types 6 and slot 24 (index 9) types 0.
     */
    private static final int[]    DIGIT_SLOTS    = { 11, 12, 13, 14, 15, 20, 21, 22, 23, 24 };
    private static final int[]    DIGIT_VALUE    = {  1,  2,  3,  4,  5,  6,  7,  8,  9,  0 };
    private static final int      SLOT_CLEAR   = 37;
    private static final int      SLOT_DISPLAY = 40;
    private static final int      SLOT_CONFIRM = 43;
    private static final int      SLOT_CLOSE   = 45;
    /**
     * A PIN must have MIN_PIN to MAX_PIN digits: shorter PINs are rejected on confirm, and digits
     * past MAX_PIN are refused as they are typed.
     */
    private static final int MIN_PIN = 4;
    private static final int MAX_PIN = 16;

    /**
     * Indexed by the digit itself (0 to 9), not by button position; each entry is Base64 text that
     * digitButton decodes and searches for a "url" field holding the skin address.
     */
    private static final String[] DIGIT_TEXTURES = {
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNGMyNDJhNTkzOTI4YTgyYTI0ZWZkZDdhZjA5NGNiZDA2MjVmMzA5MWE1YmU4ZGY1MmIzNGYyYjU4ZWQyNWIifX19",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzMwNDFjMmVhODI3YmY2NjFiNjQ3MmE4ZTMxMGY2NTFiMjk0ODNhNWZkN2U3NDEzOTdmOTZjMTUxNWIxNjgifX19",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTE3MzgxYWE0Y2M3M2Q5ZDc5ODk0MTc0NTc2ZWJmMzRmN2ZlNDAzNDZhYmI4YzcxYWRjNTczZWE4YzdlYzUifX19",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmJlNTk3M2U0ZTc5MTYyMzk5M2U2N2MyNDliNzJmM2M1MTYwZjkxZDY5MjZhM2E4NzU2YmM1NDNmMzgzNTIzMiJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTgzYzZiYmRiYTZhODc3Zjk5NmQ4YzNkZDFkOWI4NDUwODViZTFiZGIyZjUzNWUyYjZmOGZjM2M2NTg5YjEifX19",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODJlODViOTMxYjY4ZDZjZDk1YmFjZGExOGRkOGMwODZjZmJlNmIzZjc5ZTY0ZTNiZDNjOGVlMGRhNmE5ZDMyIn19fQ==",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzM0NWQxNjM3ODg0NjhiNTQ3OTUxNzg3ZWUyOTQzMzFjZmRkOWJkMTUxNGMyNDI0YzRkNDU5YzVhMDY5NjljMCJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDM5MDk0OTY3Y2E2NmQ4OTJjNmVmMTU4Y2U4MjllOTA0YzllMjRjODY0ZWRmMjc3MTFkNDEwZWY2YzQyMmI3ZCJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmNkZmYzNjVhZTdlMzhhZTI3YjFkNGNmZWUxNTg0OGNhYmY3NDZhMTc4NWVlZDE4MTUzNmE3ZmY1YzM4ZSJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjQxNmVlZDc5MjU5NTA1NzliMzkxZWQxZTEzMDQyNmQ1NjE5NzZkZDYxNzE1ZDBhMmQzNWNlOTA0Y2Y0In19fQ=="
    };

    public VaultPasswordGUI(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Nothing is opened or recorded if the feature-access check fails. Calling open again for a
     * player who already has the GUI open replaces that player's buffer, mode, inventory and vault
     * id with fresh values.
     */
    public void open(Player player, boolean isSettingPin, String vaultId) {
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "physical_currency")) return;

        String titleKey     = isSettingPin ? "vault-password-gui.title-set" : "vault-password-gui.title";
        String titleDefault = isSettingPin
                ? "<dark_red><bold>🔒 Set Vault PIN"
                : "<dark_red><bold>🔒 Vault Locked";
        String title = plugin.getGUIConfigManager().getConfigString(titleKey, titleDefault);

        Inventory inv = Bukkit.createInventory(null, 54, plugin.getMessageUtil().deserialize(title));

        // State is stored before render because render picks the confirm label from settingPinMap
        // and pinDisplay reads the empty buffer.
        pinBuffers.put(player.getUniqueId(), new StringBuilder());
        settingPinMap.put(player.getUniqueId(), isSettingPin);
        openPlayers.add(player.getUniqueId());
        openInvMap.put(player.getUniqueId(), inv);
        vaultIdMap.put(player.getUniqueId(), vaultId);

        render(player, inv);
        player.openInventory(inv);
        playVaultSound(player, "activate");
    }

    public boolean isOpen(Player player) {
        return openPlayers.contains(player.getUniqueId());
    }

    /**
     * Matches by scanning every open keypad inventory, so the cost grows with the number of
     * players who have one open.
     */
    public boolean isPasswordInventory(Inventory inv) {
        return inv != null && openInvMap.containsValue(inv);
    }

    /**
     * Safe to call for a player with no keypad open, since each remove simply finds nothing.
     */
    public void handleClose(Player player) {
        openPlayers.remove(player.getUniqueId());
        pinBuffers.remove(player.getUniqueId());
        settingPinMap.remove(player.getUniqueId());
        openInvMap.remove(player.getUniqueId());
        vaultIdMap.remove(player.getUniqueId());
    }

    /**
     * Ignores clicks from players without a recorded buffer and vault id. A slot that is not a
     * digit, clear, close or confirm button, including the display and filler panes, does nothing.
     */
    public void handleClick(Player player, int slot) {
        StringBuilder buf   = pinBuffers.get(player.getUniqueId());
        String        vaultId = vaultIdMap.get(player.getUniqueId());
        if (buf == null || vaultId == null) return;

        for (int i = 0; i < DIGIT_SLOTS.length; i++) {
            if (slot == DIGIT_SLOTS[i]) {
                // At 16 digits further digit presses only play the error sound; the buffer is left
                // unchanged.
                if (buf.length() >= MAX_PIN) {
                    playVaultSound(player, "wrong-password");
                    return;
                }
                buf.append(DIGIT_VALUE[i]);
                plugin.getGUIConfigManager().playSound(player, "gui", "click");
                refreshDisplay(player);
                return;
            }
        }

        if (slot == SLOT_CLEAR) {
            buf.setLength(0);
            plugin.getGUIConfigManager().playSound(player, "gui", "click");
            refreshDisplay(player);
            return;
        }

        if (slot == SLOT_CLOSE) {
            playVaultSound(player, "deactivate");
            // Closing the inventory leads to handleClose only if the close event is passed on to
            // it; this method does not clear the state itself.
            player.closeInventory();
            return;
        }

        if (slot == SLOT_CONFIRM) {
            submitPin(player, buf.toString(), vaultId);
        }
    }

    /**
     * A missing mode entry counts as checking, not setting, because only Boolean.TRUE selects the
     * set branch.
     */
    private void submitPin(Player player, String pin, String vaultId) {
        boolean isSettingPin = Boolean.TRUE.equals(settingPinMap.get(player.getUniqueId()));

        // A short PIN is rejected in both modes before any vault manager call, and the buffer is
        // emptied so the player starts over.
        if (pin.length() < MIN_PIN) {
            plugin.getMessageUtil().send(player, "vault.password.too-short");
            playVaultSound(player, "wrong-password");
            pinBuffers.getOrDefault(player.getUniqueId(), new StringBuilder()).setLength(0);
            refreshDisplay(player);
            return;
        }

        // In set mode the typed PIN is stored as entered, with no second entry to confirm it.
        if (isSettingPin) {
            plugin.getVaultManager().setPassword(vaultId, pin);
            plugin.getMessageUtil().send(player, "vault.password.set");
            playVaultSound(player, "unlock");
            plugin.getVaultGUI().openVerified(player, vaultId);
        } else {
            if (plugin.getVaultManager().checkPassword(vaultId, pin)) {
                plugin.getMessageUtil().send(player, "vault.password.correct");
                playVaultSound(player, "unlock");
                plugin.getVaultGUI().openVerified(player, vaultId);
            } else {
                plugin.getMessageUtil().send(player, "vault.password.wrong");
                playVaultSound(player, "wrong-password");
                // A wrong PIN only clears the buffer and redraws the display, so the player can
                // try again straight away in the same inventory.
                pinBuffers.getOrDefault(player.getUniqueId(), new StringBuilder()).setLength(0);
                refreshDisplay(player);
            }
        }
    }

    /**
     * Clears the inventory first so that the filler loop at the end sees empty slots exactly where
     * no button was placed.
     */
    private void render(Player player, Inventory inv) {
        inv.clear();

        for (int i = 0; i < DIGIT_SLOTS.length; i++) {
            inv.setItem(DIGIT_SLOTS[i], digitButton(DIGIT_VALUE[i]));
        }

        inv.setItem(SLOT_CLEAR, simpleBtn(Material.ORANGE_STAINED_GLASS_PANE, "<gold><bold>✖ Clear", List.of("<gray>Clear all digits")));

        boolean isSettingPin = Boolean.TRUE.equals(settingPinMap.get(player.getUniqueId()));
        String confirmName = isSettingPin ? "<green><bold>✔ Set PIN" : "<green><bold>✔ Confirm";
        inv.setItem(SLOT_CONFIRM, simpleBtn(Material.EMERALD, confirmName, List.of("<gray>Submit your PIN")));

        inv.setItem(SLOT_DISPLAY, pinDisplay(player));
        inv.setItem(SLOT_CLOSE, simpleBtn(Material.BARRIER, "<red><bold>Close", List.of("<gray>Cancel")));

        ItemStack glass = simpleBtn(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Fills every slot still empty after the buttons are placed, so all 54 slots hold an item.
        for (int s = 0; s < 54; s++) if (inv.getItem(s) == null) inv.setItem(s, glass);
    }

    /**
     * Redraws only the display slot, so digit and clear presses do not rebuild the whole keypad.
     */
    private void refreshDisplay(Player player) {
        Inventory inv = openInvMap.get(player.getUniqueId());
        if (inv != null) inv.setItem(SLOT_DISPLAY, pinDisplay(player));
    }

    /**
     * Example: with two digits typed the lore shows "●●", "2/16" and a hint of two hollow circles
     * plus "more"; from four digits on, the hint reads "Ready!". An empty buffer shows a dash in
     * place of dots.
     */
    private ItemStack pinDisplay(Player player) {
        StringBuilder buf  = pinBuffers.getOrDefault(player.getUniqueId(), new StringBuilder());
        int           len  = buf.length();
        String        dots = "●".repeat(len);
        String        hint = len < MIN_PIN
                ? "<dark_gray>" + "○".repeat(MIN_PIN - len) + " <gray>more"
                : "<green>Ready!";
        List<String> lore = List.of(
                "",
                "<gray>Entered: <white>" + (dots.isEmpty() ? "—" : dots),
                "<gray>Digits: <white>" + len + "<gray>/" + MAX_PIN,
                "",
                hint
        );
        return ItemBuilder.createSimpleButton(Material.BOOK, "<#fdc43f><bold>PIN Entry", lore, plugin.getMessageUtil());
    }

    /**
     * Builds a player head named after the digit and, when possible, skinned from that digit's
     * texture entry.
     */
    private ItemStack digitButton(int digit) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta  = (SkullMeta) skull.getItemMeta();
        if (meta != null) {
            try {
                String b64     = DIGIT_TEXTURES[digit];
                // Pull the skin URL out of the decoded texture JSON
                String json    = new String(Base64.getDecoder().decode(b64));
                // The offset of 7 skips the seven characters of "url":" so urlStart points at the
                // first character of the address, and urlEnd is the next double quote after it.
                int    urlStart = json.indexOf("\"url\":\"") + 7;
                int    urlEnd   = json.indexOf("\"", urlStart);
                // The profile UUID is derived by name hashing from "vd" plus the digit, so the
                // same digit always gets the same profile UUID.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(("vd" + digit).getBytes()), "VD" + digit);
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(new URL(json.substring(urlStart, urlEnd)));
                profile.setTextures(textures);
                meta.setOwnerProfile(profile);
            } catch (MalformedURLException | StringIndexOutOfBoundsException e) {
                plugin.debug("Vault digit skull error: " + e.getMessage());
            }
            meta.displayName(plugin.getMessageUtil().deserialize("<#fdc43f><bold>" + digit));
            skull.setItemMeta(meta);
        }
        return skull;
    }

    private ItemStack simpleBtn(Material mat, String name, List<String> lore) {
        return ItemBuilder.createSimpleButton(mat, name, lore, plugin.getMessageUtil());
    }

    /**
     * Package-private so other GUI classes in this package can reuse the vault sounds. The sound
     * name is read from the sounds.vault.<action> config key; a missing or blank entry means no
     * sound.
     */
    void playVaultSound(Player player, String action) {
        String soundName = plugin.getGUIConfigManager().getConfigString("sounds.vault." + action, "");
        if (soundName.isBlank()) return;
        try {
            // Upper-cases the configured name with the root locale so the lookup does not depend
            // on the server's language settings; a name that matches no Sound constant throws
            // IllegalArgumentException, which is logged in debug output and otherwise ignored.
            Sound sound = Sound.valueOf(soundName.toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound,
                    plugin.getGUIConfigManager().getSoundVolume(),
                    plugin.getGUIConfigManager().getSoundPitch());
        } catch (IllegalArgumentException e) {
            plugin.debug("Vault sound not available: " + soundName);
        }
    }
}
