// Stand-in for the Paper/Bukkit API type org.bukkit.entity.TextDisplay (only the members RelishEconomy calls).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {

    Component text();

    void text(Component text);

    void setShadowed(boolean shadowed);

    void setBackgroundColor(Color color);
}
