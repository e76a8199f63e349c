// Stand-in server: the console's inventory verbs (click, close, give, hold, inv, view, craft) and the click simulation:
// a click fires InventoryClickEvent and, when it is not cancelled, does what the game would.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class InventoryVerbs {
    private InventoryVerbs() {
    }

    public static void register(Console console) {
        StandInServer server = console.server();
        console.playerVerb("click", (player, args) -> click(player, args));
        console.playerVerb("close", (player, args) -> {
            player.closeInventory();
            StandInInventoryView.crafting(player).returnCursor();
        });
        console.playerVerb("give", (player, args) -> give(server, player, args));
        console.playerVerb("hold", (player, args) -> player.getInventory().setHeldItemSlot(slotArg(args, 9, "hold SLOT (0-8)")));
        console.playerVerb("inv", (player, args) -> printInventory(server, player));
        console.playerVerb("view", (player, args) -> printView(server, player));
        console.playerVerb("craft", (player, args) -> craft(server, player, args));
    }

    // ----- click -----

    private static void click(StandInPlayer player, String[] args) {
        InventoryView view = player.getOpenInventory();
        int rawSlot = slotArg(args, view.countSlots(), "click SLOT [right|shift] (SLOT 0-" + (view.countSlots() - 1) + ")");
        String how = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "left";
        // Only left, right and shift-left clicks can be simulated here. The game also has
        // number-key, drop, middle and double clicks, which this verb cannot produce.
        ClickType click = switch (how) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("usage: click SLOT [right|shift]");
        };
        InventoryAction action = actionFor(click, view.getItem(rawSlot), view.getCursor());
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        Bukkit.getPluginManager().callEvent(event);
        // carried out only on the view still open and the slot and cursor as the event saw them
        if (event.isCancelled() || player.getOpenInventory() != view
                || actionFor(click, view.getItem(rawSlot), view.getCursor()) != action) {
            return;
        }
        perform(player, view, rawSlot, action);
    }

    static InventoryAction actionFor(ClickType click, ItemStack current, ItemStack cursor) {
        if (click.isShiftClick()) {
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (current == null) {
            if (cursor == null) return InventoryAction.NOTHING;
            return click.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        if (cursor == null) {
            return click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (!current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = current.getMaxStackSize() - current.getAmount();
        if (room <= 0) return InventoryAction.NOTHING;
        if (click.isRightClick()) return InventoryAction.PLACE_ONE;
        return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    private static void perform(StandInPlayer player, InventoryView view, int rawSlot, InventoryAction action) {
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current.clone());
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                view.setCursor(StandInInventory.withAmount(current, take));
                view.setItem(rawSlot, StandInInventory.withAmount(current, current.getAmount() - take));
            }
            case PLACE_ALL -> {
                view.setItem(rawSlot, current == null ? cursor
                        : StandInInventory.withAmount(current, current.getAmount() + cursor.getAmount()));
                view.setCursor(null);
            }
            case PLACE_SOME -> {
                int move = current.getMaxStackSize() - current.getAmount();
                view.setItem(rawSlot, StandInInventory.withAmount(current, current.getMaxStackSize()));
                view.setCursor(StandInInventory.withAmount(cursor, cursor.getAmount() - move));
            }
            case PLACE_ONE -> {
                view.setItem(rawSlot, StandInInventory.withAmount(current == null ? cursor : current,
                        current == null ? 1 : current.getAmount() + 1));
                view.setCursor(StandInInventory.withAmount(cursor, cursor.getAmount() - 1));
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack picked = current.clone();
                view.setItem(rawSlot, cursor);
                view.setCursor(picked);
            }
            case MOVE_TO_OTHER_INVENTORY -> view.setItem(rawSlot, StandInInventory.withAmount(current,
                    moveToOther(player, view, rawSlot, current)));
            case NOTHING -> {
            }
        }
    }

    /** Shift-click: top to the player's inventory and back; with nothing open, hotbar to main and back. Returns what stays. */
    private static int moveToOther(StandInPlayer player, InventoryView view, int rawSlot, ItemStack item) {
        StandInPlayerInventory own = (StandInPlayerInventory) player.getInventory();
        Inventory top = view.getTopInventory();
        if (view.getInventory(rawSlot) == top) {
            return own.moveInto(item, 0, own.getSize());
        }
        if (top.getType() == InventoryType.CRAFTING) {
            return view.convertSlot(rawSlot) < 9 ? own.moveInto(item, 9, own.getSize()) : own.moveInto(item, 0, 9);
        }
        return leftover(top.addItem(item));
    }

    // ----- give, craft -----

    private static void give(StandInServer server, StandInPlayer player, String[] args) {
        Material material = args.length > 0 ? Material.matchMaterial(args[0]) : null;
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException(args.length == 0 ? "usage: give MATERIAL [AMOUNT]" : "unknown item " + args[0]);
        }
        int amount = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        if (amount < 1) throw new IllegalArgumentException("usage: give MATERIAL [AMOUNT] (AMOUNT at least 1)");
        // Items that do not fit are only reported, while the game's give command drops the
        // overflow at the player's feet.
        int left = leftover(player.getInventory().addItem(new ItemStack(material, amount)));
        if (left < amount) server.print("Gave " + (amount - left) + " " + material + " to " + player.getName());
        reportFull(server, player, left, material);
    }

    private static int leftover(Map<Integer, ItemStack> leftovers) {
        return leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    private static void reportFull(StandInServer server, StandInPlayer player, int left, Material type) {
        if (left > 0) server.print("[" + player.getName() + "] inventory full: " + left + " " + type + " did not fit");
    }

    private static void craft(StandInServer server, StandInPlayer player, String[] args) {
        int colon = args.length > 0 ? args[0].indexOf(':') : -1;
        if (colon <= 0) throw new IllegalArgumentException("usage: craft NAMESPACE:KEY");
        String id = args[0];
        Recipe recipe = Bukkit.getRecipe(new NamespacedKey(id.substring(0, colon), id.substring(colon + 1)));
        List<RecipeChoice> needs = new ArrayList<>();
        // Only shaped recipes are crafted. A shapeless recipe prints the "is not a crafting
        // recipe" line, although the game crafts shapeless recipes in a crafting grid.
        if (recipe instanceof ShapedRecipe shaped) {
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            for (String row : shaped.getShape()) {
                for (char symbol : row.toCharArray()) {
                    if (symbol != ' ' && choices.get(symbol) != null) needs.add(choices.get(symbol));
                }
            }
        } else {
            server.print(recipe == null ? "Unknown recipe " + id : id + " is not a crafting recipe");
            return;
        }

        Inventory inventory = player.getInventory();
        int[] used = new int[inventory.getSize()];
        // Ingredients come from the whole player inventory rather than from a crafting grid as in
        // the game. Each one comes from the first slot that matches and still has an unused item.
        // For example, a recipe needing two planks, with 1 plank in slot 0 and 5 in slot 3, takes
        // one from each slot.
        for (RecipeChoice choice : needs) {
            int slot = 0;
            while (slot < used.length && !(choice.test(inventory.getItem(slot))
                    && inventory.getItem(slot).getAmount() > used[slot])) {
                slot++;
            }
            if (slot == used.length) {
                server.print("[" + player.getName() + "] is missing ingredients for " + id);
                return;
            }
            used[slot]++;
        }

        StandInInventoryView view = StandInInventoryView.crafting(player);
        // Only the result slot of the crafting view is filled, so a handler reads an empty grid
        // where the game would show the placed ingredients. The result is cleared again once the
        // event returns.
        view.getTopInventory().setItem(0, recipe.getResult());
        CraftItemEvent event = new CraftItemEvent(view, 0, ClickType.LEFT);
        Bukkit.getPluginManager().callEvent(event);
        ItemStack result = event.getCurrentItem();
        view.getTopInventory().setItem(0, null);
        if (event.isCancelled()) return;

        // Each ingredient is removed whole. The game instead leaves the container of some
        // ingredients behind, such as an empty bucket from a milk bucket.
        for (int slot = 0; slot < used.length; slot++) {
            if (used[slot] > 0) {
                ItemStack stack = inventory.getItem(slot);
                inventory.setItem(slot, StandInInventory.withAmount(stack, stack.getAmount() - used[slot]));
            }
        }
        if (result != null) {
            server.print("[" + player.getName() + "] crafted " + describe(result));
            reportFull(server, player, leftover(inventory.addItem(result)), result.getType());
        }
    }

    // ----- inv, view -----

    private static void printInventory(StandInServer server, StandInPlayer player) {
        Inventory inventory = player.getInventory();
        if (inventory.isEmpty()) server.print("[" + player.getName() + "] inventory is empty");
        printSlots(server, inventory);
        printCursor(server, player.getOpenInventory());
    }

    private static void printView(StandInServer server, StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) {
            server.print("[" + player.getName() + "] has no inventory open");
        } else {
            server.print("[" + player.getName() + "] view \"" + view.getTitle() + "\" (" + top.getSize() + " slots)");
            printSlots(server, top);
        }
        printCursor(server, view);
    }

    private static void printSlots(StandInServer server, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) server.print(slot + ": " + describe(item));
        }
    }

    private static void printCursor(StandInServer server, InventoryView view) {
        if (view.getCursor() != null) server.print("cursor: " + describe(view.getCursor()));
    }

    /** TYPE xAMOUNT "name" | lore line | lore line (plain text; the name only when one is set). */
    static String describe(ItemStack item) {
        StringBuilder line = new StringBuilder().append(item.getType()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) line.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta.hasLore()) {
                for (Component lore : meta.lore()) line.append(" | ").append(plain(lore));
            }
        }
        return line.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static int slotArg(String[] args, int count, String usage) {
        try {
            int slot = Integer.parseInt(args[0]);
            if (slot >= 0 && slot < count) return slot;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // falls through to the usage line
        }
        throw new IllegalArgumentException("usage: " + usage);
    }
}
