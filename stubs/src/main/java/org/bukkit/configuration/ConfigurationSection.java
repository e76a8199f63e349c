// Stand-in for the Paper/Bukkit API interface org.bukkit.configuration.ConfigurationSection (only the members
// RelishEconomy and the stand-ins call). Paths are dotted ("a.b.c"). The getters without a default, get, contains
// and the is-tests see the configuration's defaults; the getters with a default, isSet, getKeys and getValues do not.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    /** The keys in this section, in file order; deep: also every key below, as dotted paths, sections included. */
    Set<String> getKeys(boolean deep);

    /** getKeys with each key's value (sections as ConfigurationSection). */
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    /** Sets a value; null removes it; a section or Map is copied in as a section. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean isInt(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean isDouble(String path);

    List<?> getList(String path);

    boolean isList(String path);

    List<String> getStringList(String path);

    ItemStack getItemStack(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
