/*
 * Tests the personal vault block end to end by driving a player named Ann through command lines
 * passed to run(). These cover crafting a vault from eight iron ingots and a chest, placing it,
 * typing a PIN on the GUI pad and moving items by raw-slot clicks. Results are checked in three
 * places: the open inventory's title and items, vaults.yml read fresh from disk, and the world's
 * blocks and TextDisplay entities. Most tests begin with placeVault(), which leaves a licensed
 * plugin with a vault at 1 64 1. enter() and store() then open and fill that vault.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Vault;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;


class VaultTest extends PluginTestBase {

    /**
     * This is the vaults.yml key of the vault at 1 64 1: the world name and block coordinates
     * joined by commas.
     */
    private static final String AT = "world,1,64,1";
    // Raw slots of the PIN pad's digit heads, digit 0 to 9
    private static final int[] DIGIT_SLOTS = {24, 11, 12, 13, 14, 15, 20, 21, 22, 23};
    // Raw slot of hotbar slot 0 below a 54-slot view
    private static final int HOTBAR_0 = 81;

    /** Starts licensed, Ann crafts a vault item and places it at 1 64 1. */
    private void placeVault() {
        start();
        license();
        run("join Ann", "Ann give IRON_INGOT 8", "Ann give CHEST", "Ann craft relisheconomy:vault_block",
                "Ann hold 0", "Ann place 1 64 1");
    }

    /** Opens the vault at X Y Z and enters the PIN (then confirm). */
    private List<String> enter(String xyz, String pin) {
        // Each PIN character becomes a click on its pad slot through digit - '0', so "1234" clicks
        // 11, 12, 13 and 14. Slot 43 confirms. All clicks go into one run() call, so the returned
        // lines cover the whole entry. A character outside 0 to 9 indexes outside DIGIT_SLOTS and
        // throws.
        List<String> lines = new ArrayList<>(List.of("Ann use " + xyz));
        for (char digit : pin.toCharArray()) {
            lines.add("Ann click " + DIGIT_SLOTS[digit - '0']);
        }
        lines.add("Ann click 43");
        return run(lines.toArray(new String[0]));
    }

    /** Puts a stack into hotbar slot 0 and moves it into vault slot SLOT of the open vault GUI. */
    private void store(ItemStack stack, int slot) {
        // The stack is put straight into hotbar slot 0. The two clicks then take it from raw slot
        // 81 into the given slot of the open vault view.
        player("Ann").getInventory().setItem(0, stack);
        run("Ann click " + HOTBAR_0, "Ann click " + slot);
    }

    private String title() {
        // The tests read "Crafting" as meaning that no plugin GUI is open.
        return player("Ann").getOpenInventory().getTitle();
    }

    private static String plain(Component text) {
        // Strips formatting so that text can be compared as a plain string.
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    private YamlConfiguration vaults() {
        // Loads the file again on every call, so assertions see what was written to disk.
        return YamlConfiguration.loadConfiguration(dataFile("vaults.yml"));
    }

    private ItemStack vaultItem(int slot) {
        // Gives null for an empty slot, as the last line of breakingAVaultRemovesItsData expects.
        return player("Ann").getOpenInventory().getTopInventory().getItem(slot);
    }

    @Test
    void aVaultIsCraftedFromEightIronAndAChestAndPlacingItRegistersIt() {
        placeVault();
        // Placing the crafted vault registers it under its location key.
        assertTrue(vaults().getBoolean("vaults." + AT + ".registered"));
        assertTrue(player("Ann").getInventory().isEmpty(), "ingredients and the placed vault are used up");

        // A plain VAULT block is no vault of the plug-in
        run("Ann give VAULT", "Ann place 2 64 2", "Ann use 2 64 2");
        assertFalse(plugin.getVaultManager().isRegisteredVault("world,2,64,2"));
        // Using the plain block opens no plugin GUI.
        assertEquals("Crafting", title());
    }

    @Test
    void theFirstUseSetsThePinAndStoredItemsAreThereAfterARestartWithThePin() {
        placeVault();
        // The first PIN confirmed on a new vault becomes its PIN, and the vault opens.
        assertTrue(enter("1 64 1", "1234").contains("[Ann] + Vault PIN set."));
        assertEquals("⚙ Personal Vault", title());
        store(new ItemStack(Material.DIAMOND, 3), 0);
        store(new ItemStack(Material.GOLD_INGOT, 5), 7);
        run("Ann close");
        // vaults.yml holds the PIN as the digits typed.
        assertEquals("1234", vaults().getString("vaults." + AT + ".password"));
        // The block's displayed item is the diamond stored in slot 0.
        assertEquals(Material.DIAMOND, ((Vault) server.world().getBlockAt(1, 64, 1).getState()).getDisplayedItem().getType());

        restart();
        license();
        run("join Ann");
        assertTrue(enter("1 64 1", "1234").contains("[Ann] + Vault unlocked."));
        assertEquals(new ItemStack(Material.DIAMOND, 3), vaultItem(0));
        assertEquals(new ItemStack(Material.GOLD_INGOT, 5), vaultItem(7));
        // The stored items came out of Ann's inventory and were not copied.
        assertTrue(player("Ann").getInventory().isEmpty());
    }

    @Test
    void aWrongOrTooShortPinIsRefusedAndTheVaultStaysLocked() {
        placeVault();
        List<String> out = enter("1 64 1", "123");
        assertTrue(out.contains("[Ann] x The PIN must have at least 4 digits."), out.toString());
        // After the refused PIN, no password key exists yet.
        assertFalse(vaults().contains("vaults." + AT + ".password"));
        // Slots 14, 15, 20 and 21 are 4, 5, 6 and 7. They set the PIN to 4567, so the refused
        // "123" was not kept in front of them.
        run("Ann click 14", "Ann click 15", "Ann click 20", "Ann click 21", "Ann click 43", "Ann close");

        // 4568 differs from 4567 only in its last digit.
        assertTrue(enter("1 64 1", "4568").contains("[Ann] x Wrong PIN."));
        // A wrong PIN leaves the locked pad open.
        assertEquals("🔒 Vault Locked", title());
        out = enter("1 64 1", "12");
        assertTrue(out.contains("[Ann] x The PIN must have at least 4 digits."), out.toString());
        assertEquals("🔒 Vault Locked", title());
        // Clear empties what was typed: the PIN typed after it opens the vault
        run("Ann click 11", "Ann click 37", "Ann click 14", "Ann click 15", "Ann click 20", "Ann click 21", "Ann click 43");
        // Only 4567 reached the confirm button, so the vault opens.
        assertEquals("⚙ Personal Vault", title());
    }

    @Test
    void changingThePinLocksTheVaultWithTheNewOne() {
        placeVault();
        enter("1 64 1", "1234");
        store(new ItemStack(Material.DIAMOND, 2), 4);
        // Slot 49 of the open vault opens the pad for a new PIN.
        run("Ann click 49");
        assertEquals("🔒 Set Vault PIN", title());
        // Slots 20 to 23 are 6, 7, 8 and 9.
        run("Ann click 20", "Ann click 21", "Ann click 22", "Ann click 23", "Ann click 43", "Ann close");
        assertEquals("6789", vaults().getString("vaults." + AT + ".password"));

        assertTrue(enter("1 64 1", "1234").contains("[Ann] x Wrong PIN."));
        run("Ann close");
        enter("1 64 1", "6789");
        // The item stored before the PIN change is still there.
        assertEquals(new ItemStack(Material.DIAMOND, 2), vaultItem(4));
    }

    @Test
    void aPickedUpVaultIsPlacedElsewhereWithItsItemsAndPin() {
        placeVault();
        enter("1 64 1", "1234");
        store(new ItemStack(Material.EMERALD, 6), 2);
        // The banknote is worth 10 dollars; with two in the stack the vault holds 20.
        ItemStack note = plugin.getPhysicalCurrencyManager().createPhysicalCurrency("dollars", 10, "Ann");
        note.setAmount(2);
        store(note, 3);
        // Slot 47 picks the vault up: the block becomes air, its location key is removed, the GUI
        // closes and the vault item goes to hotbar slot 0.
        run("Ann click 47");
        assertEquals(Material.AIR, server.world().getBlockAt(1, 64, 1).getType());
        assertFalse(vaults().contains("vaults." + AT));
        assertEquals("Crafting", title());
        ItemStack item = player("Ann").getInventory().getItem(0);
        assertTrue(plugin.getVaultGUI().isVaultItem(item));
        // The lore shows the banknote total, 2 × 10 = 20 dollars.
        assertTrue(item.getItemMeta().lore().stream().map(VaultTest::plain).anyMatch(l -> l.contains("Dollars: 20")));

        // While the vault is an item, its data lives in vaults.yml under "portable." plus the id
        // kept in the item's persistent data.
        String portable = "portable." + item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getVaultGUI().portableVaultKey, PersistentDataType.STRING);
        assertTrue(vaults().contains(portable + ".password"));

        run("Ann hold 0", "Ann place 5 64 5");
        assertTrue(enter("5 64 5", "1234").contains("[Ann] + Vault unlocked."));
        assertEquals(new ItemStack(Material.EMERALD, 6), vaultItem(2));
        // isSimilar ignores the stack size, so the amount of 2 is checked separately.
        assertTrue(note.isSimilar(vaultItem(3)) && vaultItem(3).getAmount() == 2);
        // Placing the item again removes the portable entry.
        assertFalse(vaults().contains(portable));
        assertTrue(player("Ann").getInventory().isEmpty());
    }

    @Test
    void breakingAVaultRemovesItsData() {
        placeVault();
        enter("1 64 1", "1234");
        store(new ItemStack(Material.DIAMOND, 3), 0);
        run("Ann close", "Ann break 1 64 1");
        // Breaking the block removes its location key together with the stored diamonds.
        assertFalse(vaults().contains("vaults." + AT));

        // A vault placed there again is a new one: it asks for a new PIN and is empty
        run("Ann give IRON_INGOT 8", "Ann give CHEST", "Ann craft relisheconomy:vault_block", "Ann place 1 64 1");
        assertTrue(enter("1 64 1", "4444").contains("[Ann] + Vault PIN set."));
        // The new vault does not get the broken vault's items back.
        assertNull(vaultItem(0));
    }

    @Test
    void theHologramShowsTheBanknotesWhileAPlayerLooksAtTheVault() {
        placeVault();
        enter("1 64 1", "1234");
        ItemStack note = plugin.getPhysicalCurrencyManager().createPhysicalCurrency("dollars", 10, "Ann");
        note.setAmount(3);
        store(note, 0);
        store(new ItemStack(Material.DIAMOND), 1);
        // Three 10-dollar notes make 30; the diamond adds nothing to the hologram.
        run("Ann close", "Ann look 1 64 1", "tick 20");
        List<TextDisplay> holograms = new ArrayList<>(server.world().getEntitiesByClass(TextDisplay.class));
        // Exactly one hologram appears, for the one vault Ann is looking at.
        assertEquals(1, holograms.size());
        assertEquals("$ Dollars: 30", plain(holograms.get(0).text()));

        // When Ann looks away, the hologram is removed.
        run("Ann look none", "tick 20");
        assertTrue(server.world().getEntitiesByClass(TextDisplay.class).isEmpty());

        // The plug-in removes the holograms when it is disabled
        run("Ann look 1 64 1", "tick 20");
        TextDisplay hologram = server.world().getEntitiesByClass(TextDisplay.class).iterator().next();
        server.stop();
        assertFalse(hologram.isValid());
    }

    @Test
    void withoutALicenceUsingAVaultOnlySaysSo() {
        // No license() call is made in this test.
        start();
        run("join Ann", "Ann give IRON_INGOT 8", "Ann give CHEST", "Ann craft relisheconomy:vault_block",
                "Ann hold 0", "Ann place 1 64 1");
        List<String> out = run("Ann use 1 64 1");
        assertTrue(out.contains("[Ann] x physical currency needs a valid RelishEconomy license."), out.toString());
        // No vault GUI opens without the licence.
        assertEquals("Crafting", title());
    }
}
