/*
 * Exercises the sell menu and the transaction-log menu by sending console lines that give items,
 * run commands and click raw slots, then checking printed lines, inventory counts and balances.
 * Items placed in the sell menu stay there until a confirm sells the priced ones and returns the
 * rest. Cancel, close, or a move to the shop or logs screen hands them back exactly once. The logs
 * menu pages, sorts and accepts no foreign items, and both features depend on the licence, on
 * permission checks and on the sell.enabled switch. A last test registers recipes and checks the
 * prices derived from them.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingRecipe;
import org.junit.jupiter.api.Test;

/** The sell screen (/re sell) and the transaction logs (/re logs), driven through console lines. */
class SellAndLogsTest extends PluginTestBase {

    // Raw slots of a 54-slot menu: the player's hotbar slots 0-8 are raw slots 81-89.
    private static final String SELL_TITLE = "opened \"Sell Items\"";

    /**
     * Hotbar slots 0 to 3 hold diamonds, cobblestone, paper and gold ingots, which are raw slots
     * 81 to 84.
     */
    @Test
    void sellsPlacedAndQuickGrabbedItemsAndGivesTheUnsellableOneBack() {
        start();
        run("join Alice", "Alice give DIAMOND 3", "Alice give COBBLESTONE 10", "Alice give PAPER 2",
                "Alice give GOLD_INGOT 4", "Alice /re sell");
        // Diamonds placed by picking up and clicking a slot, cobblestone by shift-click, paper (no price) placed too.
        run("Alice click 81", "Alice click 0", "Alice click 82 shift", "Alice click 83", "Alice click 2");
        // The gold has not been moved yet; the quick grab on slot 50 takes it and reports 4 items.
        assertEquals(4, count("Alice", Material.GOLD_INGOT));
        List<String> grab = run("Alice click 50");
        assertTrue(has(grab, "Moved 4 sellable item(s)"), grab.toString());
        // Sorted by name; the confirm button shows what the sellable items are worth.
        List<String> sorted = run("Alice click 48", "Alice view");
        assertEquals(List.of("0: COBBLESTONE x10", "1: DIAMOND x3", "2: GOLD_INGOT x4", "3: PAPER x2"),
                sorted.stream().filter(line -> line.matches("[0-3]: .*")).toList());
        // Worked value from the prices these tests imply: 3 diamonds at 50 = 150, 10 cobblestone
        // at 0.1 = 1, and 4 gold at 10 = 40. That totals 191 over 17 sellable items, while the 2
        // paper have no price.
        assertTrue(has(sorted, "Value: $191 | Sellable items: 17 | Not sellable: 2"), sorted.toString());

        List<String> out = run("Alice click 49");
        // Confirming sells for 100 + 191 = 291 and returns only the paper.
        assertEquals(291.0, balance("Alice", "dollars"));
        assertTrue(has(out, "Sold 17 item(s) for $191.") && has(out, "Old balance: $100") && has(out, "New balance: $291")
                && has(out, "2 item(s) that cannot be sold were given back."), out.toString());
        assertEquals(2, count("Alice", Material.PAPER));
        assertEquals(0, count("Alice", Material.DIAMOND) + count("Alice", Material.GOLD_INGOT) + count("Alice", Material.COBBLESTONE));
        assertFalse(has(run("Alice view"), "DIAMOND"));
    }

    @Test
    void cancelCloseAndLeavingForTheShopGiveTheItemsBack() {
        start();
        license();
        run("join Alice", "Alice give DIAMOND 3", "Alice give PAPER 2");
        // Diamonds go in by shift-click, paper is picked up and dropped into menu slot 7, and slot
        // 53 cancels. Both stacks must come back in full.
        run("Alice /re sell", "Alice click 81 shift", "Alice click 82", "Alice click 7", "Alice click 53");
        assertEquals(3, count("Alice", Material.DIAMOND));
        assertEquals(2, count("Alice", Material.PAPER));

        run("Alice /re sell", "Alice click 50", "Alice close");
        assertEquals(3, count("Alice", Material.DIAMOND));

        // Leaving for the shop through slot 45 returns the items before the shop opens. The
        // balance stays at 100 because nothing was sold.
        run("Alice /re sell", "Alice click 50");
        assertTrue(has(run("Alice click 45"), "opened \"Shop\""));
        assertEquals(3, count("Alice", Material.DIAMOND));
        // The shop's sell button opens the sell menu.
        assertTrue(has(run("Alice click 52"), SELL_TITLE));
        assertEquals(100.0, balance("Alice", "dollars"));
    }

    @Test
    void logsShowAPurchaseAndSalesAndPageAndSort() throws Exception {
        // Two entries a page, so three entries make two pages.
        editFile("gui.yml", gui -> gui.set("advanced.category-slots", List.of(10, 11)));
        start();
        license();
        // Buying one coal from the search results costs 2, leaving 98.
        run("join Alice", "Alice /re shop search coal", "Alice click 10", "Alice click 26", "Alice close");
        assertEquals(98.0, balance("Alice", "dollars"));
        // The coal bought sits in hotbar slot 0, the diamonds go to slot 1.
        run("Alice give DIAMOND 3", "Alice /re sell", "Alice click 82 shift", "Alice click 49",
                "Alice give COBBLESTONE 10", "Alice click 81 shift", "Alice click 49", "Alice close");
        // Diamonds sell for 150 and the coal, shift-clicked from raw slot 81, for 1, so 98 + 150 +
        // 1 = 249. The cobblestone stays in the inventory because slot 81 holds the coal.
        assertEquals(249.0, balance("Alice", "dollars"));

        List<String> page1 = run("Alice /re logs", "Alice view");
        assertTrue(has(page1, "opened \"Logs - Alice (1/2)\""), page1.toString());
        // Page 1 lists the two sales with the newest first. The shop purchase is the third entry
        // and lands alone on page 2.
        assertEquals(List.of("10: EMERALD x1 \"Sell\" | Amount: +$1", "11: EMERALD x1 \"Sell\" | Amount: +$150"), entries(page1));
        List<String> page2 = run("Alice click 50", "Alice view");
        assertEquals(List.of("10: CHEST x1 \"Shop Buy\" | Amount: -$2"), entries(page2));
        // Oldest first, still on page 2; then back to page 1; then highest amount first.
        assertEquals(List.of("10: EMERALD x1 \"Sell\" | Amount: +$1"), entries(run("Alice click 51", "Alice view")));
        assertEquals(List.of("10: CHEST x1 \"Shop Buy\" | Amount: -$2", "11: EMERALD x1 \"Sell\" | Amount: +$150"),
                entries(run("Alice click 48", "Alice view")));
        assertEquals(List.of("10: EMERALD x1 \"Sell\" | Amount: +$150", "11: CHEST x1 \"Shop Buy\" | Amount: -$2"),
                entries(run("Alice click 51", "Alice view")));
    }

    @Test
    void fromTheSellScreenToTheLogsAndBackKeepsTheItems() {
        start();
        license();
        run("join Alice", "Alice give DIAMOND 3", "Alice give PAPER 2", "Alice /re sell",
                "Alice click 81 shift", "Alice click 82", "Alice click 9");
        List<String> logs = run("Alice click 46", "Alice view");
        assertTrue(has(logs, "\"Back to Sell Menu\""), logs.toString());
        // While the logs are open, the sell items are held by the menu and not by the inventory.
        assertEquals(0, count("Alice", Material.DIAMOND) + count("Alice", Material.PAPER));

        // Sorting redraws the logs; back still returns the items.
        List<String> back = run("Alice click 51", "Alice click 45", "Alice view");
        // The paper was placed in menu slot 9 but shows at slot 1 after returning from the logs,
        // so the sell menu is redrawn with its items packed from slot 0.
        assertTrue(has(back, SELL_TITLE) && has(back, "0: DIAMOND x3") && has(back, "1: PAPER x2"), back.toString());
        assertEquals(0, count("Alice", Material.DIAMOND));
        run("Alice close");
        assertEquals(3, count("Alice", Material.DIAMOND));
        assertEquals(2, count("Alice", Material.PAPER));

        // Closing the logs instead of going back gives the items back, once.
        run("Alice /re sell", "Alice click 81 shift", "Alice click 46", "Alice close", "Alice /re sell", "Alice close");
        // A second open-and-close of the sell menu returns nothing more, so the diamonds came back
        // only once: 3, not 6.
        assertEquals(3, count("Alice", Material.DIAMOND));
    }

    @Test
    void logsCommandAnswersForUnknownPlayersAndOthersLogsNeedAdmin() {
        start();
        license();
        // The second player joins as operator, and only that player is allowed to open another
        // player's log.
        run("join Alice", "join Bob op");
        List<String> unknown = run("Bob /re logs Nobody");
        assertTrue(has(unknown, "[Bob] x Player Nobody was not found."), unknown.toString());
        assertFalse(has(unknown, "opened"));

        assertTrue(has(run("Alice /re logs Bob"), "[Alice] x You do not have permission to do that."));
        assertTrue(has(run("Alice /re logs Alice"), "opened \"Logs - Alice (1/1)\""));
        assertTrue(has(run("Bob /re logs Alice"), "[Bob] opened \"Logs - Alice (1/1)\""));
        // A page that is not a number gives the usage line.
        assertTrue(has(run("Bob /re logs Alice two"), "Usage: /re logs [player] [page]"));

        // The log is read-only: a shift-click in Bob's own inventory moves nothing into it
        run("Bob give DIAMOND 2", "Bob /re logs", "Bob click 81 shift");
        assertEquals(2, count("Bob", Material.DIAMOND));
        assertFalse(has(run("Bob view"), "DIAMOND x2"));
    }

    @Test
    void unlicensedLogsTellThePlayerAndTheSellScreenKeepsItsItems() {
        start();
        run("join Alice", "Alice give DIAMOND 3", "Alice /re sell", "Alice click 81 shift");
        // Without a licence the logs button prints the licence message and leaves the sell menu
        // open with its items. The later close hands the diamonds back.
        List<String> out = run("Alice click 46", "Alice view");
        assertTrue(has(out, "[Alice] x transaction logs needs a valid RelishEconomy license."), out.toString());
        assertTrue(has(out, "0: DIAMOND x3") && has(out, "view \"Sell Items\""), out.toString());
        assertTrue(has(run("Alice /re logs"), "needs a valid RelishEconomy license."));
        run("Alice close");
        assertEquals(3, count("Alice", Material.DIAMOND));
    }

    @Test
    void sellRulesRefuseWhatCannotBeSold() throws Exception {
        start();
        run("join Alice", "Alice give PAPER 2", "Alice give STICK 5", "Alice /re sell");
        // Items without a price: no shift-click, quick grab or confirm takes them.
        run("Alice click 81 shift");
        assertEquals(2, count("Alice", Material.PAPER));
        assertTrue(has(run("Alice click 50"), "You have no sellable items to move."));
        // Unpriced items can still be placed by hand: the sticks picked up from raw slot 82 go
        // into menu slot 3.
        run("Alice click 82", "Alice click 3");
        assertEquals(0, count("Alice", Material.STICK));
        // Confirm sells nothing, returns all 5 sticks and leaves the balance at 100.
        List<String> out = run("Alice click 49");
        assertTrue(has(out, "There is nothing sellable in the sell menu.") && has(out, "5 item(s) that cannot be sold"), out.toString());
        assertEquals(5, count("Alice", Material.STICK));
        assertEquals(100.0, balance("Alice", "dollars"));
        // Buttons and panes stay where they are.
        List<String> view = run("Alice click 47", "Alice click 49", "Alice click 0", "Alice view");
        // The pane and the emerald stay in slots 47 and 49 after being clicked, and slot 0 stays
        // empty.
        assertTrue(has(view, "47: GRAY_STAINED_GLASS_PANE") && has(view, "49: EMERALD") 
                && view.stream().noneMatch(line -> line.startsWith("0: ")), view.toString());

        // With sell.enabled turned off in prices.yml and a restart, /re sell prints the disabled
        // message and opens no menu.
        editFile("prices.yml", prices -> prices.set("sell.enabled", false));
        restart();
        run("join Alice");
        List<String> disabled = run("Alice /re sell");
        assertTrue(has(disabled, "Selling is disabled.") && !has(disabled, SELL_TITLE), disabled.toString());
    }

    @Test
    void craftedItemsAreCappedBelowWhatEveryFilledSlotOfTheirRecipeSellsFor() {
        start();
        // Four coal ($1 each) make a diamond; one coal and an empty cell an emerald; iron on an unpriced stick gold
        ShapedRecipe square = new ShapedRecipe(new NamespacedKey("test", "square"), new ItemStack(Material.DIAMOND));
        square.shape("CC", "CC").setIngredient('C', Material.COAL);
        ShapedRecipe gap = new ShapedRecipe(new NamespacedKey("test", "gap"), new ItemStack(Material.EMERALD));
        gap.shape("CX").setIngredient('C', Material.COAL);
        server.addRecipe(square);
        server.addRecipe(gap);
        server.addRecipe(new SmithingRecipe() {
            public RecipeChoice getBase() {
                return new RecipeChoice.MaterialChoice(Material.STICK);
            }

            public RecipeChoice getAddition() {
                return new RecipeChoice.MaterialChoice(Material.IRON_INGOT);
            }

            public ItemStack getResult() {
                return new ItemStack(Material.GOLD_INGOT);
            }

            public NamespacedKey getKey() {
                return new NamespacedKey("test", "smithing");
            }
        });
        // The reload runs after the recipes are added, so the prices below are worked out with
        // those recipes present.
        run("/re reload");

        // Worked caps: four $1 coal fill the square, so 4 x 0.95 = 3.8 for the diamond. The gap
        // recipe has one filled cell, so 1 x 0.95 = 0.95 for the emerald, with the empty cell
        // adding nothing. The gold ingot keeps its 10 because its smithing base, a stick, has no
        // price.
        assertEquals(3.8, plugin.getPriceManager().getPrice(Material.DIAMOND));
        assertEquals(0.95, plugin.getPriceManager().getPrice(Material.EMERALD));
        assertEquals(10.0, plugin.getPriceManager().getPrice(Material.GOLD_INGOT));
    }

    /**
     * Keeps the log entries in slots 10 and 11 and cuts each one from " (" onward, so only the
     * item, title and amount are compared.
     */
    private List<String> entries(List<String> view) {
        return view.stream()
                .filter(line -> line.startsWith("10: ") || line.startsWith("11: "))
                .map(line -> line.replaceAll(" \\(.*", ""))
                .toList();
    }

    /**
     * Sums the amounts of every stack of the material across the storage contents only.
     */
    private int count(String name, Material material) {
        int total = 0;
        for (ItemStack item : player(name).getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
