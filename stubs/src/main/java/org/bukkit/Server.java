// Stand-in for the Paper/Bukkit API interface org.bukkit.Server (only the members RelishEconomy and the stand-ins
// call). standin.StandInServer implements it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import net.kyori.adventure.text.Component;

public interface Server {
    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    boolean isPrimaryThread();

    /** The folder the server runs in (worlds and plugins/ are under it). */
    File getWorldContainer();

    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player with this name, ignoring case; null when none is. */
    Player getPlayerExact(String name);

    /** Never null: a player the server has not seen has hasPlayedBefore() false. */
    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    /** Every player that has joined. */
    OfflinePlayer[] getOfflinePlayers();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Inventory createInventory(InventoryHolder owner, int size);

    PlayerProfile createPlayerProfile(UUID uniqueId, String name);

    World getWorld(String name);

    List<World> getWorlds();

    /** Null when no loot table has that key. */
    LootTable getLootTable(NamespacedKey key);

    /** False when a recipe with the same key is already there. */
    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    Recipe getRecipe(NamespacedKey key);

    Iterator<Recipe> recipeIterator();
}
