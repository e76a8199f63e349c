// Stand-in for the Paper/Bukkit API interface org.bukkit.event.Listener: marks a class whose @EventHandler methods
// PluginManager.registerEvents registers.
package org.bukkit.event;

public interface Listener {
}
