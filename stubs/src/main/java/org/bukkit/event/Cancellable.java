// Stand-in for the Paper/Bukkit API interface org.bukkit.event.Cancellable.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
