// Stand-in for the Paper/Bukkit API class org.bukkit.configuration.file.YamlConfigurationOptions (only the members
// RelishEconomy calls).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    /** Bukkit keeps the file's comments when this is true; the stand-in keeps no comments either way. */
    public YamlConfigurationOptions parseComments(boolean value) {
        return this;
    }
}
