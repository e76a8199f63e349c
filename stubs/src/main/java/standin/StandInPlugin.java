// Stand-in server: a bare org.bukkit.plugin.Plugin for a stand-in plug-in installed with --with (PlaceholderAPI,
// SmartSpawner, RelishConnections), so isPluginEnabled and getPlugin see it.
package standin;

import org.bukkit.plugin.Plugin;

public class StandInPlugin implements Plugin {
    private final String name;
    private boolean enabled = true;

    public StandInPlugin(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
