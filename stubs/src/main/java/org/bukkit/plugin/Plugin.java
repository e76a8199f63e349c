// Stand-in for the Paper/Bukkit API interface org.bukkit.plugin.Plugin (only the members RelishEconomy and the
// stand-ins call).
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
