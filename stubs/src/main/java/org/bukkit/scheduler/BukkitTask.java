// Stand-in for the Paper/Bukkit API interface org.bukkit.scheduler.BukkitTask (only the members RelishEconomy and
// the stand-ins call).
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();
}
