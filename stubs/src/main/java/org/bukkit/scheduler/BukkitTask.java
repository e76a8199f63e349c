// Stand-in for the Paper/Bukkit API interface org.bukkit.scheduler.BukkitTask (only the members RelishEconomy and
// the stand-ins call).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    /** The task does not run again (a run already under way finishes). */
    void cancel();
}
