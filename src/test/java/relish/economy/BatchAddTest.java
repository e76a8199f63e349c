package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class BatchAddTest extends PluginTestBase {

    private YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    private static boolean has(List<String> output, String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void aHeldItemIsAddedToACategoryAndTheShopShowsItAtThatPrice() {
        start();
        run("join Ann op", "Ann give STONE 5");
        List<String> out = run("Ann /re shop add @hand blocks", "Ann dialog 1 price=12.5");
        assertTrue(has(out, "Stone added to Blocks for $12.50."), out.toString());

        assertTrue(yaml("shop.yml").getStringList("categories.blocks.items").contains("STONE"));
        assertEquals(6.25, yaml("prices.yml").getDouble("prices.stone"));

        license();
        out = run("Ann /re shop", "Ann click 12", "Ann view");
        assertTrue(out.stream().anyMatch(line -> line.contains("STONE") && line.contains("$12.50")), out.toString());
    }

    @Test
    void severalHotbarItemsArePricedThroughThePicker() {
        start();
        run("join Ann op", "Ann give STONE 5", "Ann give DIRT 3", "Ann give SAND 2");
        List<String> out = run("Ann /re shop add @hotbar food", "Ann view");
        assertTrue(has(out, "opened \"Shop Add - Food\" (9 slots)"), out.toString());
        assertTrue(has(out, "2: SAND x2"), out.toString());

        out = run("Ann click 1", "Ann dialog 1 currency=gems price=1.5k", "Ann view");
        assertTrue(has(out, "Dirt added to Food for G2K."), out.toString());
        assertFalse(has(out, "DIRT"), out.toString());
        // Back returns to the picker without saving
        out = run("Ann click 1", "Ann dialog 2", "Ann view");
        assertTrue(has(out, "1: SAND x2"), out.toString());
        out = run("Ann click 0", "Ann dialog 1 category=blocks price=4", "Ann click 0", "Ann dialog 1 price=3");
        assertTrue(has(out, "All items were added to the shop."), out.toString());

        YamlConfiguration shop = yaml("shop.yml");
        assertTrue(shop.getStringList("categories.food.items").contains("DIRT"));
        assertTrue(shop.getStringList("categories.blocks.items").containsAll(List.of("STONE", "SAND")));
        YamlConfiguration prices = yaml("prices.yml");
        assertEquals(750.0, prices.getDouble("prices.dirt.price"));
        assertEquals("gems", prices.getString("prices.dirt.currency"));
        assertEquals(2.0, prices.getDouble("prices.stone.price"));
        assertEquals(1.5, prices.getDouble("prices.sand.price"));
    }

    @Test
    void anItemWithCustomMetaBecomesACustomShopItem() {
        start();
        run("join Ann op");
        ItemStack named = new ItemStack(Material.DIAMOND);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Lucky Gem"));
        named.setItemMeta(meta);
        player("Ann").getInventory().setItem(0, named);

        run("Ann /re shop add @hand ores", "Ann dialog 1 price=100");
        YamlConfiguration shop = yaml("shop.yml");
        ConfigurationSection custom = shop.getConfigurationSection("custom-items");
        String id = custom.getKeys(false).stream().filter(key -> key.startsWith("diamond_")).findFirst().orElseThrow();
        assertEquals(100.0, custom.getDouble(id + ".buy-price"));
        assertEquals(50.0, custom.getDouble(id + ".sell-price"));
        assertEquals("dollars", custom.getString(id + ".currency"));
        List<String> ores = shop.getStringList("categories.ores.items");
        assertTrue(ores.contains("custom:" + id), ores.toString());
        assertEquals(1, ores.stream().filter(item -> item.equals("DIAMOND")).count());
        assertEquals(50.0, yaml("prices.yml").getDouble("prices.diamond"));

        license();
        List<String> out = run("Ann /re shop", "Ann click 10", "Ann view");
        assertTrue(out.stream().anyMatch(line -> line.contains("\"Lucky Gem\"") && line.contains("$100")), out.toString());
    }

    @Test
    void sellPricesAreSetForInventoryItems() {
        start();
        run("join Ann op", "Ann give STONE 64", "Ann give STONE 5", "Ann give DIRT 3");
        List<String> out = run("Ann /re sell add @inv gems", "Ann view");
        assertTrue(has(out, "0: STONE x64 | Click to set sell price | Quantity: 69"), out.toString());

        out = run("Ann click 0", "Ann dialog 1 price=2.5", "Ann click 0", "Ann dialog 1 currency=dollars price=0.25");
        assertTrue(has(out, "Sell price of Stone set to G2 (Gems)."), out.toString());
        assertTrue(has(out, "All sell prices are set."), out.toString());

        YamlConfiguration prices = yaml("prices.yml");
        assertEquals(2.5, prices.getDouble("prices.stone.price"));
        assertEquals("gems", prices.getString("prices.stone.currency"));
        assertEquals(0.25, prices.getDouble("prices.dirt"));

        // A new target currency is paid at once for items priced without their own currency
        plugin.getPriceManager().setTargetCurrency("gems");
        assertEquals("gems", plugin.getPriceManager().getItemCurrency(Material.DIRT));
        assertEquals("gems", plugin.getPriceManager().getItemCurrency(Material.DIAMOND));
    }

    @Test
    void aBadPriceIsRefusedWithTheAcceptedFormatAndTheDialogComesBack() {
        start();
        run("join Ann op", "Ann give STONE 5");
        List<String> out = run("Ann /re shop add @hand blocks", "Ann dialog 1 price=abc");
        assertTrue(has(out, "Invalid price. Use a number such as 100, 2.5, 1k, 1.5m."), out.toString());
        assertEquals(2, out.stream().filter(line -> line.contains("dialog \"Set Buy Price\"")).count(), out.toString());
        out = run("Ann dialog 1 price=0");
        assertTrue(has(out, "The price must be greater than 0."), out.toString());
        assertTrue(has(out, "dialog - Accepted input: 100, 2.5, 1k, 1.5m"), out.toString());
        assertFalse(yaml("shop.yml").getStringList("categories.blocks.items").contains("STONE"));
        assertFalse(yaml("prices.yml").contains("prices.stone"));

        out = run("Ann /re sell add @hand", "Ann dialog 1 price=-2", "Ann dialog 1 price=1x");
        assertTrue(has(out, "The price must be greater than 0."), out.toString());
        assertTrue(has(out, "Invalid price. Use a number such as 100, 2.5, 1k, 1.5m."), out.toString());
        assertEquals(3, out.stream().filter(line -> line.contains("dialog \"Set Sell Price\"")).count(), out.toString());
        assertFalse(yaml("prices.yml").contains("prices.stone"));
    }

    @Test
    void emptySelectorsNonAdminsAndAClosedPickerAddNothing() {
        start();
        run("join Ann op", "join Bob", "Bob give STONE");
        List<String> out = run("Ann /re shop add @hand", "Ann /re sell add @inv");
        assertTrue(has(out, "No items to add in @hand."), out.toString());
        assertTrue(has(out, "No items to price in Inventory."), out.toString());

        out = run("Bob /re shop add @hand blocks", "Bob /re sell add @hand", "/re shop add @hand");
        assertTrue(has(out, "can only be used by a player"), out.toString());
        assertEquals(2, out.stream().filter(line -> line.contains("[Bob] x You do not have permission")).count(), out.toString());
        assertFalse(has(out, "dialog"), out.toString());

        run("Ann give STONE", "Ann give DIRT");
        out = run("Ann /re shop add @inv blocks", "Ann close");
        assertTrue(has(out, "opened \"Shop Add - Blocks\" (54 slots)"), out.toString());
        assertTrue(has(out, "Shop add cancelled."), out.toString());
        assertFalse(yaml("shop.yml").getStringList("categories.blocks.items").contains("STONE"));
    }
}
