// Stand-in for the Paper/Bukkit API type org.bukkit.entity.Display (only the members RelishEconomy calls).
package org.bukkit.entity;

public interface Display extends Entity {

    void setBillboard(Billboard billboard);

    enum Billboard {
        CENTER
    }
}
