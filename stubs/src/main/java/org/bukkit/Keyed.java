// Stand-in for the Paper/Bukkit API interface org.bukkit.Keyed (recipes and enchantments carry a key).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
