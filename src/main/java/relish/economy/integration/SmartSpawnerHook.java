package relish.economy.integration;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

import github.nighter.smartspawner.api.SmartSpawnerAPI;
import github.nighter.smartspawner.api.SmartSpawnerProvider;

import relish.economy.RelishEconomy;

/**
 * Shop entries of the form "smartspawner:&lt;entity&gt;", sold as SmartSpawner spawner items.
 * The hook exists even without SmartSpawner; isAvailable() tells whether it can make items.
 */
public class SmartSpawnerHook {

    private static final String PREFIX = "smartspawner:";
    private static final Set<String> UNSUPPORTED_TYPES = Set.of("PLAYER", "ITEM", "TEXT_DISPLAY", "UNKNOWN");

    private final RelishEconomy plugin;

    public SmartSpawnerHook(RelishEconomy plugin) {
        this.plugin = plugin;
        if (isAvailable()) {
            plugin.getLogger().info("SmartSpawner integration enabled");
        } else {
            plugin.debug("SmartSpawner not found - smartspawner: shop entries disabled");
        }
    }

    public boolean isSpawnerEntry(String itemKey) {
        return itemKey != null && itemKey.trim().regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    public boolean isAvailable() {
        if (!Bukkit.getPluginManager().isPluginEnabled("SmartSpawner")) {
            return false;
        }
        try {
            return SmartSpawnerProvider.getAPI() != null;
        } catch (LinkageError e) {
            // SmartSpawner present under that name but without the expected API
            plugin.debug("SmartSpawner API unavailable: " + e.getMessage());
            return false;
        }
    }

    public boolean isSupportedEntry(String itemKey) {
        return resolveEntityType(itemKey) != null;
    }

    public ItemStack createSpawnerItem(String itemKey) {
        EntityType type = resolveEntityType(itemKey);
        if (type == null || !isAvailable()) {
            return null;
        }
        try {
            SmartSpawnerAPI api = SmartSpawnerProvider.getAPI();
            return api != null ? api.createSpawnerItem(type) : null;
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("SmartSpawner failed to create a " + type.name() + " spawner: " + e.getMessage());
            return null;
        }
    }

    /**
     * "smartspawner:cave_spider" → "Cave Spider Spawner".
     */
    public String getDisplayName(String itemKey) {
        String type = entityPart(itemKey);
        if (type == null || type.isEmpty()) {
            return "Spawner";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : type.toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        }
        return sb.append("Spawner").toString();
    }

    /**
     * Canonical id stored in shop.yml and favorites.yml: lower-case "smartspawner:&lt;type&gt;".
     */
    public String normalizeEntry(String itemKey) {
        String type = entityPart(itemKey);
        if (type == null) {
            return null;
        }
        return PREFIX + type.toLowerCase(Locale.ROOT);
    }

    private String entityPart(String itemKey) {
        if (!isSpawnerEntry(itemKey)) {
            return null;
        }
        return itemKey.trim().substring(PREFIX.length()).trim();
    }

    private EntityType resolveEntityType(String itemKey) {
        String type = entityPart(itemKey);
        if (type == null || type.isEmpty()) {
            return null;
        }
        String name = type.toUpperCase(Locale.ROOT);
        if (UNSUPPORTED_TYPES.contains(name)) {
            return null;
        }
        try {
            return EntityType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
