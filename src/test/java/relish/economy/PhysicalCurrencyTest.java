package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import relish.economy.gui.AtmGUI;
import relish.economy.manager.PhysicalCurrencyManager;

class PhysicalCurrencyTest extends PluginTestBase {

    private static final String RECIPE = "relisheconomy:physical_currency_recipe_dollars";

    /** Licensed, Alice opens the ATM and cycles the currency button to dollars, which sets the amount to one note ($10). */
    private void openAtm() {
        start();
        license();
        run("setblock 5 64 5 LOOM", "join Alice", "Alice use 5 64 5 sneak", "Alice click 13");
        if (run("Alice view").stream().noneMatch(line -> line.startsWith("13:") && line.contains("\"Dollars"))) {
            run("Alice click 13");
        }
    }

    private boolean atmOpen() {
        return plugin.getAtmGUI().isAtmInventory(player("Alice").getOpenInventory().getTopInventory());
    }

    private ItemStack slot(int slot) {
        return player("Alice").getInventory().getItem(slot);
    }

    private void assertBanknotes(int count, ItemStack item) {
        PhysicalCurrencyManager notes = plugin.getPhysicalCurrencyManager();
        assertTrue(notes.isPhysicalCurrency(item), String.valueOf(item));
        assertEquals("dollars", notes.getCurrencyType(item));
        assertEquals(10.0, notes.getCurrencyAmount(item));
        assertEquals("Alice", notes.getCurrencyOwner(item));
        assertEquals(count, item.getAmount());
    }

    @Test
    void withdrawsBanknotesWithTheAmountButtons() {
        openAtm();
        run("Alice click 15", "Alice click 14", "Alice click 14", "Alice click 20");
        assertBanknotes(2, slot(0));
        assertEquals(80.0, balance("Alice", "dollars"));
        assertTrue(atmOpen());
    }

    @Test
    void withdrawsATypedAmountAfterCancelAndANonNumber() {
        openAtm();
        List<String> out = run("Alice click 22");
        assertFalse(atmOpen());
        assertTrue(out.contains("[Alice] Type the exact withdraw amount for Dollars. Current amount: $10. Type cancel to go back."), out.toString());

        out = run("Alice chat abc");
        assertTrue(out.contains("[Alice] x Invalid amount."), out.toString());
        assertTrue(atmOpen());
        run("Alice click 22", "Alice chat cancel");
        assertTrue(atmOpen());

        out = run("Alice click 22", "Alice chat 30", "Alice click 20");
        assertFalse(out.stream().anyMatch(line -> line.startsWith("<Alice>")), out.toString());
        assertBanknotes(3, slot(0));
        assertEquals(70.0, balance("Alice", "dollars"));
    }

    @Test
    void withdrawRefusesOddAmountsOverdraftsAndCurrenciesWithoutNotes() {
        openAtm();
        List<String> out = run("Alice click 14", "Alice click 20");
        assertTrue(out.contains("[Alice] x Withdraw amount must match the physical item value of $10."), out.toString());

        out = run("Alice click 22", "Alice chat 1k", "Alice click 20");
        assertTrue(out.contains("[Alice] x Insufficient balance. You have $100 but need $1K."), out.toString());

        out = run("Alice click 13", "Alice click 20");
        assertTrue(out.contains("[Alice] x Withdraw (Gems) is disabled."), out.toString());
        assertTrue(player("Alice").getInventory().isEmpty());
        assertEquals(100.0, balance("Alice", "dollars"));
        assertEquals(10.0, balance("Alice", "gems"));
    }

    @Test
    void depositsBanknotesThroughTheTray() {
        openAtm();
        run("Alice click 22", "Alice chat 30", "Alice click 20", "Alice click 81 shift");
        assertNull(slot(0));
        run("Alice click 24");
        assertEquals(100.0, balance("Alice", "dollars"));
        assertNull(player("Alice").getOpenInventory().getTopInventory().getItem(28));
        assertTrue(player("Alice").getInventory().isEmpty());
    }

    /** Clicks that come before the account answers (the ATM pays on the next tick) pay once, and nothing after a close. */
    @Test
    void eachTrayAndWithdrawalIsPaidOnceWhateverComesBeforeTheNextTick() {
        openAtm();
        run("Alice click 22", "Alice chat 30", "Alice click 20", "Alice click 81 shift");
        AtmGUI atm = plugin.getAtmGUI();
        atm.handleClick(player("Alice"), 24, false);
        run("Alice close");
        assertBanknotes(3, slot(0));
        assertEquals(70.0, balance("Alice", "dollars"));

        run("Alice use 5 64 5 sneak", "Alice click 81 shift");
        atm.handleClick(player("Alice"), 24, false);
        atm.handleClick(player("Alice"), 24, false);
        run("tick 0");
        assertEquals(100.0, balance("Alice", "dollars"));

        run("Alice click 22", "Alice chat 60");
        atm.handleClick(player("Alice"), 20, false);
        atm.handleClick(player("Alice"), 20, false);
        run("tick 0");
        assertBanknotes(6, slot(0));
        assertEquals(40.0, balance("Alice", "dollars"));

        run("Alice click 22", "Alice chat 10");
        atm.handleClick(player("Alice"), 20, false);
        for (int i = 0; i < 36; i++) {
            player("Alice").getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        }
        assertTrue(run("tick 0").stream().anyMatch(line -> line.startsWith("dropped PAPER x1")));
        assertEquals(30.0, balance("Alice", "dollars"));
    }

    @Test
    void theTrayRefusesOtherItemsAndGivesThemBackOnClose() {
        openAtm();
        run("Alice give DIAMOND 2", "Alice click 81 shift");
        assertEquals(Material.DIAMOND, slot(0).getType());

        run("Alice click 81", "Alice click 28");
        List<String> out = run("Alice click 24");
        assertTrue(out.contains("[Alice] x No depositable currency items were found in the ATM."), out.toString());
        run("Alice close");
        assertEquals(2, slot(0).getAmount());
        assertEquals(100.0, balance("Alice", "dollars"));
    }

    @Test
    void depositsAHeldBanknoteBySneakRightClick() {
        start();
        license();
        run("join Alice");
        ItemStack notes = plugin.getPhysicalCurrencyManager().createPhysicalCurrency("dollars", 10.0, "Alice");
        notes.setAmount(2);
        player("Alice").getInventory().setItem(0, notes);

        run("Alice useitem", "Alice useitem left sneak");
        assertEquals(100.0, balance("Alice", "dollars"));
        List<String> out = run("Alice useitem sneak");
        assertTrue(out.contains("[Alice] + Deposited $20."), out.toString());
        assertEquals(120.0, balance("Alice", "dollars"));
        assertNull(slot(0));
    }

    @Test
    void unlicensedTheAtmAndHeldBanknotesNeedALicenceAndNoRecipeIsRegistered() {
        start();
        List<String> out = run("setblock 5 64 5 LOOM", "join Alice", "Alice use 5 64 5 sneak",
                "Alice give PAPER 1", "Alice give GOLD_NUGGET 8", "Alice craft " + RECIPE);
        assertTrue(out.contains("[Alice] x physical currency needs a valid RelishEconomy license."), out.toString());
        assertTrue(out.contains("Unknown recipe " + RECIPE), out.toString());
        assertFalse(atmOpen());

        player("Alice").getInventory().setItem(0, plugin.getPhysicalCurrencyManager().createPhysicalCurrency("dollars", 10.0, "Alice"));
        out = run("Alice useitem sneak");
        assertTrue(out.contains("[Alice] x physical currency needs a valid RelishEconomy license."), out.toString());
        assertBanknotes(1, slot(0));
        assertEquals(100.0, balance("Alice", "dollars"));
    }

    @Test
    void licensedTheAtmOpensOnlyWhenSneakingOnItsBlock() {
        start();
        license();
        run("setblock 5 64 5 LOOM", "setblock 6 64 5 STONE", "join Alice", "Alice use 5 64 5", "Alice use 6 64 5 sneak");
        assertFalse(atmOpen());
        run("Alice use 5 64 5 sneak");
        assertTrue(atmOpen());
    }

    @Test
    void craftsABanknoteStampedWithItsCrafter() {
        start();
        license();
        run("join Alice", "Alice give PAPER 1", "Alice give GOLD_NUGGET 8", "Alice craft " + RECIPE);
        assertBanknotes(1, slot(0));
    }

    @Test
    void priceLoreIsAddedOnPickupOnlyWhenEnabled() throws Exception {
        start();
        run("join Alice", "Alice pickup DIAMOND 3");
        assertFalse(slot(0).getItemMeta().hasLore());

        server.stop();
        editFile("config.yml", config -> config.set("item-price-lore.enabled", true));
        start();
        run("join Alice", "Alice pickup DIAMOND 3", "Alice pickup STONE 1");
        assertEquals(List.of("| Sell: $50 (Dollars)", "| Buy: $100 (Dollars)"),
                slot(0).getItemMeta().lore().stream().map(plugin.getMessageUtil()::plainText).toList());
        assertFalse(slot(1).getItemMeta().hasLore());

        server.stop();
        editFile("config.yml", config -> config.set("item-price-lore.show-unpriced", true));
        start();
        run("join Alice", "Alice pickup STONE 1");
        assertEquals(List.of("| Sell: - (Dollars)", "| Buy: - (Dollars)"),
                slot(0).getItemMeta().lore().stream().map(plugin.getMessageUtil()::plainText).toList());
    }
}
