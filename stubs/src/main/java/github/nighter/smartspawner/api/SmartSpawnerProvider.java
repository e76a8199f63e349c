// Stand-in for SmartSpawner's github.nighter.smartspawner.api.SmartSpawnerProvider: the API when the stand-in
// SmartSpawner plug-in is installed, else null.
package github.nighter.smartspawner.api;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInEntity;
import standin.StandInServer;

public final class SmartSpawnerProvider {

    private static final SmartSpawnerAPI API = entityType -> {
        ItemStack spawner = new ItemStack(Material.SPAWNER);
        ItemMeta meta = spawner.getItemMeta();
        meta.displayName(Component.text(StandInEntity.displayName(entityType) + " Spawner"));
        spawner.setItemMeta(meta);
        return spawner;
    };

    private SmartSpawnerProvider() {
    }

    public static SmartSpawnerAPI getAPI() {
        return StandInServer.get().isInstalled("SmartSpawner") ? API : null;
    }
}
