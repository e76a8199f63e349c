// Stand-in for the Paper/Bukkit API class org.bukkit.command.PluginCommand (only the members RelishEconomy and the
// stand-ins call): a command a plug-in declares in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;

    /** usage: plugin.yml's usage text, "<command>" standing for the label typed. */
    public PluginCommand(Plugin owner, String usage) {
        this.owner = owner;
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Runs the executor; when the plug-in is disabled, has no executor, or the executor returns false, says so. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName()
                    + " - plugin is disabled.");
            return false;
        }
        boolean success = executor != null && executor.onCommand(sender, this, label, args);
        if (!success && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }
}
