// Stand-in for the Paper/Bukkit API class org.bukkit.command.Command: the type CommandExecutor.onCommand receives;
// RelishEconomy calls none of its members.
package org.bukkit.command;

public abstract class Command {
}
