// Stand-in for the Paper/Bukkit API class org.bukkit.enchantments.Enchantment (the constants RelishEconomy uses).
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = NamespacedKey.minecraft(name);
        BY_KEY.put(key, this);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The enchantment with this key, or null (used to read stored items back). */
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }
}
