package relish.economy.manager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import relish.economy.RelishEconomy;

/**
 * Favorites per player are stored under players.<uuid> in favorites.yml. Entry IDs are kept
 * trimmed and lowercased, and every toggle rewrites the whole file.
 */
public class ShopFavoritesManager {

    private final RelishEconomy plugin;
    private final File file;
    private FileConfiguration config;

    public ShopFavoritesManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "favorites.yml");
        load();
    }

    public void reload() {
        load();
    }

    public boolean isFavorite(UUID uuid, String entryId) {
        if (uuid == null || entryId == null || entryId.isBlank()) {
            return false;
        }

        return getFavorites(uuid).contains(normalize(entryId));
    }

    /**
     * Builds a fresh set on each call. Duplicates in the file collapse, order is kept, and an
     * unknown player gets an empty set.
     */
    public Set<String> getFavorites(UUID uuid) {
        String path = "players." + uuid;
        List<String> values = config.getStringList(path);
        Set<String> favorites = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = normalize(value);
            if (!normalized.isBlank()) {
                favorites.add(normalized);
            }
        }
        return favorites;
    }

    /**
     * Returns true only when an entry was added. Both a removal and rejected input return false.
     */
    public boolean toggleFavorite(UUID uuid, String entryId) {
        String normalized = normalize(entryId);
        if (uuid == null || normalized.isBlank()) {
            return false;
        }

        Set<String> favorites = getFavorites(uuid);
        boolean added;
        if (favorites.contains(normalized)) {
            favorites.remove(normalized);
            added = false;
        } else {
            favorites.add(normalized);
            added = true;
        }

        saveFavorites(uuid, favorites);
        return added;
    }

    private void load() {
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                // If creation fails, the error is only logged and loading yields an empty config.
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create favorites.yml: " + e.getMessage());
            }
        }

        config = YamlConfiguration.loadConfiguration(file);
    }

    private void saveFavorites(UUID uuid, Set<String> favorites) {
        String path = "players." + uuid;
        // Stores the normalized, deduplicated list. An emptied set is written as an empty list,
        // not removed.
        config.set(path, favorites.stream().toList());
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save favorites.yml: " + e.getMessage());
        }
    }

    private String normalize(String entryId) {
        return entryId == null ? "" : entryId.trim().toLowerCase();
    }
}
