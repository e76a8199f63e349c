/*
 * Walks the shop menus as a player through console clicks on fixed menu slots, checking menu
 * titles, the item in each slot, printed lines, balances, and the SQLite and YAML files the plugin
 * writes. Most tests start licensed with one player joined. Buying moves the quantity chosen on
 * the purchase screen into the inventory and takes its price from the balance, and favourites
 * persist per player. Custom or spawner entries appear only when their configuration or plugin is
 * present, and without an accepted licence a click in the shop closes it.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;

import standin.LicenceServer;

/**
 * The slot constants serve two screens, the category screen and the purchase screen, so an equal
 * number such as 10 means a different button on each.
 */
class ShopTest extends PluginTestBase {

    // Main menu: Ores at 10. In Ores, in shop.yml's order: Diamond 10, Iron Ingot 11, Gold Ingot 12, Emerald 13, Coal 14
    private static final int ORES = 10, DIAMOND = 10, BACK = 45, FAVORITES = 47, PREVIOUS = 48, NEXT = 50, SORT = 51,
            CLOSE = 53, LESS_ONE = 10, MORE_EIGHT = 15, MORE_ONE = 16, PURCHASE_BACK = 18, FAVORITE = 22, BUY = 26;

    /**
     * Starts the server, applies a valid licence answer and joins the player that every other
     * helper reads from.
     */
    private void startLicensed(String... withPlugins) {
        start(withPlugins);
        license();
        run("join Alice");
    }

    /**
     * Returns null when only the player's own crafting view is open, meaning no menu is shown;
     * otherwise returns the open menu's title.
     */
    private String title() {
        var view = player("Alice").getOpenInventory();
        return view.getTopInventory().getType() == InventoryType.CRAFTING ? null : view.getTitle();
    }

    private Material top(int slot) {
        ItemStack item = player("Alice").getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? null : item.getType();
    }

    /**
     * Sums the stacks of the given type over the inventory's full contents.
     */
    private int count(Material type) {
        int total = 0;
        for (ItemStack item : player("Alice").getInventory().getContents()) {
            if (item != null && item.getType() == type) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void browsesMainMenuCategoryPagesSortBackAndClose() throws Exception {
        // The 25 extra ore entries, priced at 0.2 each, join the 5 configured ones. The 30 entries
        // fill page 1 with 28 and leave string and feather alone on page 2.
        List<String> extra = List.of("STONE", "SAND", "GRAVEL", "GLASS", "OBSIDIAN", "OAK_PLANKS", "COAL_ORE", "IRON_ORE",
                "GOLD_ORE", "DIAMOND_ORE", "EMERALD_ORE", "IRON_BLOCK", "GOLD_BLOCK", "DIAMOND_BLOCK", "EMERALD_BLOCK",
                "REDSTONE_BLOCK", "IRON_NUGGET", "GOLD_NUGGET", "REDSTONE", "LAPIS_LAZULI", "QUARTZ", "AMETHYST_SHARD",
                "STICK", "STRING", "FEATHER");
        editFile("shop.yml", shop -> {
            List<String> items = new ArrayList<>(shop.getStringList("categories.ores.items"));
            items.addAll(extra);
            shop.set("categories.ores.items", items);
        });
        editFile("prices.yml", prices -> extra.forEach(name -> prices.set("prices." + name.toLowerCase(), 0.2)));
        startLicensed();

        assertTrue(has(run("Alice /re shop"), "opened \"Shop\""));
        // The main menu shows the category icons in slots 10 to 12.
        assertEquals(Material.DIAMOND, top(10));
        assertEquals(Material.BREAD, top(11));
        assertEquals(Material.COBBLESTONE, top(12));

        run("Alice click " + ORES);
        assertEquals("Shop - Ores (1/2)", title());
        assertEquals(Material.DIAMOND, top(10));
        run("Alice click " + NEXT);
        assertEquals("Shop - Ores (2/2)", title());
        assertEquals(Material.STRING, top(10));
        assertEquals(Material.FEATHER, top(11));
        assertNull(top(12));
        run("Alice click " + PREVIOUS);
        assertEquals("Shop - Ores (1/2)", title());

        // A right click on sort orders by price, highest first; a plain click restores the
        // shop.yml order.
        run("Alice click " + SORT + " right");
        assertEquals(Material.DIAMOND, top(10), "highest price first");
        assertEquals(Material.EMERALD, top(11), "highest price first");
        run("Alice click " + SORT);
        assertEquals(Material.IRON_INGOT, top(11), "back to the default order");

        run("Alice click " + BACK);
        assertEquals("Shop", title());
        run("Alice click " + CLOSE);
        assertNull(title());
    }

    @Test
    void searchFindsMatchesAndReportsNone() {
        startLicensed();

        // On a fresh folder the only entry matching iron is the iron ingot, so the results hold
        // one item.
        List<String> found = run("Alice /re shop search iron");
        assertEquals("Shop - Search: iron (1/1)", title());
        assertEquals(Material.IRON_INGOT, top(10));
        assertNull(top(11));
        assertTrue(has(found, "Found 1 item(s) for iron"), found.toString());

        run("Alice close");
        // With no match, no menu opens.
        List<String> none = run("Alice /re shop search zzz");
        assertTrue(has(none, "No items match zzz"), none.toString());
        assertNull(title());

        assertTrue(has(run("Alice /re shop search"), "/re shop search <query...>"));
        // From the console the shop command refuses, since it needs a player.
        assertTrue(has(run("/re shop"), "only be used by a player"));
    }

    @Test
    void buysWithTheQuantityButtonsTakingTheBalanceAndLoggingIt() throws Exception {
        startLicensed();
        plugin.getAccountManager().addBalance(player("Alice").getUniqueId(), "dollars", 900);

        run("Alice /re shop", "Alice click " + ORES, "Alice click " + DIAMOND);
        assertEquals("Buy Item", title());
        // Quantity starts at 1, and +8, +1, -1, -1 gives 8. At 100 each that costs 800, leaving
        // 1000 - 800 = 200.
        run("Alice click " + MORE_EIGHT, "Alice click " + MORE_ONE, "Alice click " + LESS_ONE, "Alice click " + LESS_ONE);
        List<String> bought = run("Alice click " + BUY);

        assertTrue(has(bought, "Bought 8x Diamond for $800"), bought.toString());
        assertTrue(has(run("Alice inv"), "0: DIAMOND x8"));
        assertEquals(200.0, balance("Alice", "dollars"));
        File log = new File(dataFile("logs"), dataFile("logs").list()[0]);
        // The purchase is checked twice: in the log file, and in the transactions table as a
        // negative amount with the material name.
        assertTrue(Files.readString(log.toPath()).contains("SHOP_BUY"));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("data.db").getAbsolutePath());
             ResultSet row = db.createStatement().executeQuery(
                     "SELECT amount, reason FROM transactions WHERE transaction_type = 'SHOP_BUY'")) {
            assertTrue(row.next());
            assertEquals(-800.0, row.getDouble("amount"));
            assertEquals("Bought 8x DIAMOND", row.getString("reason"));
        }

        run("Alice click " + PURCHASE_BACK);
        // Back from the purchase screen returns to the category, which now has one page since no
        // extra items were added here.
        assertEquals("Shop - Ores (1/1)", title());
    }

    @Test
    void refusesAPurchaseWithoutTheMoneyOrWithoutRoom() {
        startLicensed();
        // One more makes 2 diamonds for 200 against a balance of 100.
        run("Alice /re shop", "Alice click " + ORES, "Alice click " + DIAMOND, "Alice click " + MORE_ONE);

        List<String> poor = run("Alice click " + BUY);
        assertTrue(has(poor, "You need $200 but have $100"), poor.toString());
        assertEquals(0, count(Material.DIAMOND));
        assertEquals(100.0, balance("Alice", "dollars"));

        // 36 stacks of 64 fill every storage slot. One less brings the cost down to 100, which the
        // balance covers, so only the lack of room refuses the buy.
        run("Alice give COBBLESTONE " + 36 * 64, "Alice click " + LESS_ONE);
        List<String> full = run("Alice click " + BUY);
        assertTrue(has(full, "Not enough inventory space for 1 items"), full.toString());
        assertEquals(0, count(Material.DIAMOND));
        assertEquals(100.0, balance("Alice", "dollars"));
    }

    @Test
    void aShiftClickInThePlayersInventoryMovesNothingIntoTheShop() {
        startLicensed();
        // Raw slot 81 is the first hotbar slot.
        run("Alice give COBBLESTONE 5", "Alice /re shop", "Alice click 81 shift");
        assertEquals(5, count(Material.COBBLESTONE));
        assertTrue(run("Alice view").stream().noneMatch(line -> line.contains("COBBLESTONE x5")));
    }

    @Test
    void addsAFavouriteBrowsesTheFavouritesAndRemovesIt() {
        startLicensed();
        run("Alice /re shop", "Alice click " + ORES, "Alice click " + DIAMOND);

        // The favourite is stored lower-case under players.<uuid> in favorites.yml.
        assertTrue(has(run("Alice click " + FAVORITE), "Diamond added to your favorites"));
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("favorites.yml"))
                .getStringList("players." + player("Alice").getUniqueId()).contains("diamond"));
        run("Alice click " + PURCHASE_BACK, "Alice click " + FAVORITES);
        assertEquals("Shop - Favorite Items (1/1)", title());
        assertEquals(Material.DIAMOND, top(10));
        assertNull(top(11));

        run("Alice click 10");
        assertEquals("Buy Item", title());
        assertTrue(has(run("Alice click " + FAVORITE), "Diamond removed from your favorites"));
        // This lookup uses the upper-case material name.
        assertFalse(plugin.getShopFavoritesManager().isFavorite(player("Alice").getUniqueId(), "DIAMOND"));
        // Back from the purchase screen returns to the favourites, which are now empty.
        assertTrue(has(run("Alice click " + PURCHASE_BACK), "This category has no items"));
    }

    @Test
    void browsesAndBuysACustomItemFromItsOwnCategory() throws Exception {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        meta.displayName(Component.text("Fire Wand"));
        wand.setItemMeta(meta);
        // The item is serialised with Bukkit's object stream and stored Base64-encoded in
        // shop.yml, which lets the custom entry carry its display name.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(wand);
        }
        editFile("shop.yml", shop -> {
            shop.set("custom-items.fire_wand.item", Base64.getEncoder().encodeToString(bytes.toByteArray()));
            shop.set("custom-items.fire_wand.buy-price", 30.0);
            shop.set("custom-items.fire_wand.currency", "dollars");
        });
        startLicensed();

        run("Alice /re shop");
        assertEquals(Material.BLAZE_ROD, top(13), "the custom items category takes the first free slot");
        run("Alice click 13");
        assertEquals("Shop - Custom Items (1/1)", title());
        run("Alice click 10");
        List<String> bought = run("Alice click " + BUY);

        assertTrue(has(bought, "Bought 1x Fire Wand for $30"), bought.toString());
        ItemStack given = player("Alice").getInventory().getItem(0);
        assertEquals(Material.BLAZE_ROD, given.getType());
        assertEquals(Component.text("Fire Wand"), given.getItemMeta().displayName());
        // Paying 30 leaves 70, and the given stack keeps the serialised display name.
        assertEquals(70.0, balance("Alice", "dollars"));
    }

    @Test
    void unlicensedShopClicksCloseTheShopWithAndWithoutAKey() throws Exception {
        start();
        run("join Alice", "Alice /re shop");
        List<String> noKey = run("Alice click " + ORES);
        assertTrue(has(noKey, "shop needs a valid RelishEconomy license"), noKey.toString());
        assertNull(title());

        // A local licence server answers the configured key with HTTP 200 without accepting it, so
        // the shop still closes with the licence message.
        LicenceServer licenceServer = LicenceServer.start();
        try {
            server.stop();
            editFile("config.yml", config -> {
                config.set("license.key", "ABCD-1234");
                config.set("license.server", "http://127.0.0.1:" + licenceServer.port());
            });
            start();
            List<String> withKey = run("join Alice", "Alice /re shop", "Alice click " + ORES);
            assertTrue(has(server.output(), "License key not accepted by the license server (HTTP 200)"), server.output().toString());
            assertTrue(has(withKey, "shop needs a valid RelishEconomy license"), withKey.toString());
            assertNull(title());
        } finally {
            // Stopped in finally so the licence server does not outlive a failed assertion.
            licenceServer.stop();
        }
    }

    @Test
    void showsAndSellsSmartSpawnerEntriesOnlyWithSmartSpawner() throws Exception {
        editFile("shop.yml", shop -> {
            List<String> items = new ArrayList<>(shop.getStringList("categories.ores.items"));
            items.add("smartspawner:zombie");
            shop.set("categories.ores.items", items);
        });
        startLicensed("SmartSpawner");

        run("Alice /re shop", "Alice click " + ORES);
        // With the spawner plugin present, the entry takes slot 15, right after coal, and is
        // priced in gems.
        assertTrue(has(run("Alice view"), "15: SPAWNER x1 \"Zombie Spawner\" | Buy: G10 |"), "after Coal, at 5 gems x 2");
        run("Alice click 15", "Alice click " + FAVORITE);
        // The buy spends the default 10 gems.
        assertTrue(has(run("Alice click " + BUY), "Bought 1x Zombie Spawner for G10"));
        assertEquals(Component.text("Zombie Spawner"), player("Alice").getInventory().getItem(0).getItemMeta().displayName());
        // The favourite keeps the full prefixed entry name.
        assertEquals(List.of("smartspawner:zombie"), YamlConfiguration.loadConfiguration(dataFile("favorites.yml"))
                .getStringList("players." + player("Alice").getUniqueId()));

        // After a restart without the spawner plugin, the licence must be applied again. The entry
        // is then neither shown after coal nor found by search.
        restart();
        license();
        run("join Alice", "Alice /re shop", "Alice click " + ORES);
        assertEquals(Material.COAL, top(14));
        assertNull(top(15));
        assertTrue(has(run("Alice /re shop search zombie"), "No items match zombie"));
    }
}
