/*
 * Dispatches the /re command: the first argument, matched without regard to case, picks a handler.
 * Every path replies through a MessageUtil message key, so onCommand returns true and Bukkit never
 * prints a plugin.yml usage line. Handlers refuse early with their own message keys: for a
 * non-player sender where a GUI or account is needed, for missing admin permission on admin paths,
 * and for malformed arguments. Valid requests go on to the shop, sell, batch-add and log GUIs, the
 * exchange and account managers, the data migrator, or the plugin's reloadAll. The batch-add paths
 * collect copies of inventory items chosen by a slot selector.
 */
package relish.economy.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import relish.economy.RelishEconomy;
import relish.economy.migration.DataMigrator;
import relish.economy.model.Currency;

/**
 * The /re command: the start of the shop, sell, logs, exchange, migrate, batch-add and reload jobs.
 */
public class RelishCommand implements CommandExecutor {

    private static final String ADMIN_PERMISSION = "relish.economy.admin";
    private static final List<String> SELECTORS = List.of("@hand", "@hotbar", "@inv");

    private final RelishEconomy plugin;

    public RelishCommand(RelishEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments maps to the empty string, which falls through to the usage message.
        switch (args.length == 0 ? "" : args[0].toLowerCase()) {
            case "shop" -> handleShop(sender, args);
            case "sell" -> handleSell(sender, args);
            case "logs" -> handleLogs(sender, args);
            case "exchange" -> handleExchange(sender, args);
            case "migrate" -> handleMigrate(sender, args);
            case "reload" -> handleReload(sender);
            default -> usage(sender, "/re <shop|sell|logs|exchange|migrate|reload>");
        }
        return true;
    }

    private void handleShop(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length == 1) {
            plugin.getShopGUI().openShop(player);
        } else if (args[1].equalsIgnoreCase("search")) {
            if (args.length < 3) {
                usage(sender, "/re shop search <query...>");
                return;
            }
            // The query is the remaining arguments joined by single spaces, so "/re shop search
            // diamond sword" searches for "diamond sword".
            plugin.getShopGUI().openSearch(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        } else if (args[1].equalsIgnoreCase("add")) {
            if (!requireAdmin(sender)) {
                return;
            }
            if (args.length < 3 || !SELECTORS.contains(args[2].toLowerCase())) {
                usage(sender, "/re shop add <@hand|@hotbar|@inv> [category] [currency]");
                return;
            }
            String selector = args[2].toLowerCase();
            // Category and currency are positional, so a currency can only be given after a
            // category. Null means not given, and the batch-add menu decides the default.
            String category = args.length > 3 ? args[3] : null;
            String currency = args.length > 4 ? args[4] : null;
            // collectItems returns clones and leaves the player's inventory untouched.
            plugin.getShopBatchAddGUI().open(player, selector, category, currency, collectItems(player, selector));
        } else {
            usage(sender, "/re shop [search <query...>|add <@hand|@hotbar|@inv> [category] [currency]]");
        }
    }

    private void handleSell(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length == 1) {
            plugin.getSellGUI().openSellMenu(player);
        } else if (args[1].equalsIgnoreCase("add")) {
            if (!requireAdmin(sender)) {
                return;
            }
            if (args.length < 3 || !SELECTORS.contains(args[2].toLowerCase())) {
                usage(sender, "/re sell add <@hand|@hotbar|@inv> [currency]");
                return;
            }
            String selector = args[2].toLowerCase();
            String currency = args.length > 3 ? args[3] : null;
            plugin.getSellBatchAddGUI().open(player, selector, currency, collectItems(player, selector));
        } else {
            usage(sender, "/re sell [add <@hand|@hotbar|@inv> [currency]]");
        }
    }

    private void handleLogs(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length == 1) {
            plugin.getTransactionLogGUI().open(player);
            return;
        }
        // A missing page is 1, and zero or negative values are raised to 1, so "-3" opens page 1.
        // A non-number shows the usage instead.
        int page = 1;
        if (args.length > 2) {
            try {
                page = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException e) {
                usage(sender, "/re logs [player] [page]");
                return;
            }
        }
        // Viewing your own logs by name, compared without regard to case, needs no permission; any
        // other name requires admin.
        if (!args[1].equalsIgnoreCase(player.getName()) && !requireAdmin(sender)) {
            return;
        }
        // An online exact-name match is tried first. Otherwise getOfflinePlayer returns a profile
        // even for names never seen on this server, so hasPlayedBefore is what detects an unknown
        // player.
        OfflinePlayer target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            target = Bukkit.getOfflinePlayer(args[1]);
            if (!target.hasPlayedBefore()) {
                send(sender, "command.player-not-found", Map.of("player", args[1]));
                return;
            }
        }
        plugin.getTransactionLogGUI().open(player, target.getUniqueId(), target.getName(), page);
    }

    private void handleExchange(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length != 4) {
            usage(sender, "/re exchange <from> <to> <amount>");
            return;
        }
        Currency from = plugin.getCurrencyManager().getCurrency(args[1]);
        Currency to = plugin.getCurrencyManager().getCurrency(args[2]);
        if (from == null || to == null) {
            // from is checked first, so when both names are unknown only the first one is
            // reported.
            send(sender, "command.unknown-currency", Map.of("currency", from == null ? args[1] : args[2]));
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            // A parse failure becomes -1 so the single range check below also rejects it.
            amount = -1;
        }
        // Written as !(amount > 0) so that "NaN", which parseDouble accepts, fails along with zero
        // and negatives; "Infinity" and "1e400" are caught by the isInfinite check.
        if (!(amount > 0) || Double.isInfinite(amount)) {
            send(sender, "exchange.invalid-amount", Map.of("amount", args[3]));
            return;
        }
        if (!plugin.getExchangeManager().canExchange(from.getName(), to.getName())) {
            send(sender, "exchange.no-rate", Map.of("from", from.getDisplayName(), "to", to.getDisplayName()));
            return;
        }
        // Checked here so the player sees both the amount and their current balance. The exchange
        // itself can still fail afterwards, which produces exchange.failed.
        if (!plugin.getAccountManager().hasBalance(player.getUniqueId(), from.getName(), amount)) {
            send(sender, "exchange.insufficient-funds", Map.of("amount", from.format(amount),
                    "balance", from.format(plugin.getAccountManager().getBalance(player.getUniqueId(), from.getName()))));
            return;
        }
        // The target balance before the exchange lets the message report what was actually
        // credited after the rate is applied: with 10 before and 35 after, received is 25.
        double before = plugin.getAccountManager().getBalance(player.getUniqueId(), to.getName());
        if (!plugin.getExchangeManager().exchange(player.getUniqueId(), from.getName(), to.getName(), amount)) {
            send(sender, "exchange.failed", Map.of());
            return;
        }
        double received = plugin.getAccountManager().getBalance(player.getUniqueId(), to.getName()) - before;
        send(sender, "exchange.success", Map.of("amount", from.format(amount), "received", to.format(received)));
    }

    private void handleMigrate(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) {
            return;
        }
        if (args.length != 3) {
            usage(sender, "/re migrate <plugin> <currency>");
            return;
        }
        // The started message goes out at once while the migration runs through a future. The
        // result is sent from runTask because the future may complete on another thread.
        send(sender, "migrate.started", Map.of("plugin", args[1], "currency", args[2]));
        new DataMigrator(plugin).migrate(args[1], args[2]).thenAccept(result ->
                Bukkit.getScheduler().runTask(plugin, () -> send(sender,
                        result.isSuccess() ? "migrate.success" : "migrate.failed",
                        Map.of("message", result.getMessage()))));
    }

    private void handleReload(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        plugin.reloadAll();
        send(sender, "command.reloaded", Map.of());
    }

    private List<ItemStack> collectItems(Player player, String selector) {
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> items = new ArrayList<>();
        int from = 0;
        int to = switch (selector) {
            case "@hand" -> {
                from = inventory.getHeldItemSlot();
                yield from + 1;
            }
            case "@hotbar" -> 9;
            default -> 36;
        };
        for (int slot = from; slot < to; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
            }
        }
        return items;
    }

    /**
     * Returns null after sending player-only, so every caller must stop when it gets null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        send(sender, "command.player-only", Map.of());
        return null;
    }

    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        send(sender, "command.no-permission", Map.of());
        return false;
    }

    private void usage(CommandSender sender, String usage) {
        send(sender, "command.usage", Map.of("usage", usage));
    }

    /**
     * All replies go through MessageUtil keys with named placeholders, so the wording lives in the
     * message configuration.
     */
    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        plugin.getMessageUtil().send(sender, key, placeholders);
    }
}
