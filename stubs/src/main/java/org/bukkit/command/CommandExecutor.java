// Stand-in for the Paper/Bukkit API interface org.bukkit.command.CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {
    /** False: the command's usage is sent to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
