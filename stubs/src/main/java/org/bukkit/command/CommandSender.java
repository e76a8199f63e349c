// Stand-in for the Paper/Bukkit API interface org.bukkit.command.CommandSender (only the members RelishEconomy and
// the stand-ins call). An Adventure Audience, so sendMessage(Component) and showDialog come from there.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    /** Sends legacy text (section-sign colour codes allowed). */
    void sendMessage(String message);

    boolean hasPermission(String name);
}
