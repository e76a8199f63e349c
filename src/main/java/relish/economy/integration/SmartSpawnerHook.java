/*
 * Recognises shop item keys that begin with "smartspawner:" in any letter case, turns the text
 * after that prefix into a Bukkit EntityType, and asks the SmartSpawner API for a spawner item of
 * that type. The helpers all cut the key at the prefix length and trim the rest, so they expect a
 * key that isSpawnerEntry has accepted. Display names and stored ids come from that same trimmed
 * part, so spacing and case never change the id.
 */
package relish.economy.integration;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

import github.nighter.smartspawner.api.SmartSpawnerProvider;

import relish.economy.util.ValidationUtil;

/**
 * Shop entries of the form "smartspawner:&lt;entity&gt;", sold as SmartSpawner spawner items.
 * The hook exists even without SmartSpawner; isAvailable() tells whether it can make items.
 */
public class SmartSpawnerHook {

    private static final String PREFIX = "smartspawner:";
    private static final Set<String> UNSUPPORTED_TYPES = Set.of("PLAYER", "ITEM", "TEXT_DISPLAY", "UNKNOWN");

    public boolean isSpawnerEntry(String itemKey) {
        // The comparison ignores case, so "SmartSpawner:pig" also counts as a spawner entry.
        return itemKey.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    public boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("SmartSpawner") && SmartSpawnerProvider.getAPI() != null;
    }

    public boolean isSupportedEntry(String itemKey) {
        return resolveEntityType(itemKey) != null;
    }

    public ItemStack createSpawnerItem(String itemKey) {
        EntityType type = resolveEntityType(itemKey);
        // Returns null when the type does not resolve or SmartSpawner is not running, so callers
        // must handle a null item.
        return type != null && isAvailable() ? SmartSpawnerProvider.getAPI().createSpawnerItem(type) : null;
    }

    /** "smartspawner:cave_spider" → "Cave Spider Spawner". */
    public String getDisplayName(String itemKey) {
        return ValidationUtil.formatName(entityPart(itemKey)) + " Spawner";
    }

    /** The id stored in shop.yml and favorites.yml: lower-case "smartspawner:&lt;type&gt;". */
    public String normalizeEntry(String itemKey) {
        return PREFIX + entityPart(itemKey).toLowerCase(Locale.ROOT);
    }

    private String entityPart(String itemKey) {
        // A key shorter than the prefix makes substring throw, which is why callers check
        // isSpawnerEntry first.
        return itemKey.substring(PREFIX.length()).trim();
    }

    private EntityType resolveEntityType(String itemKey) {
        // For example, "smartspawner: cave_spider " trims and upper-cases to "CAVE_SPIDER", which
        // valueOf resolves; blank text, a blocked name or an unknown name gives null instead of an
        // exception.
        String name = entityPart(itemKey).toUpperCase(Locale.ROOT);
        if (name.isEmpty() || UNSUPPORTED_TYPES.contains(name)) {
            return null;
        }
        try {
            return EntityType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
