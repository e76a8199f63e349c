// Stand-in for the Paper/Bukkit API class org.bukkit.command.Command (only the members RelishEconomy and the
// stand-ins call).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command for sender; label is the name or alias it was typed as. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
