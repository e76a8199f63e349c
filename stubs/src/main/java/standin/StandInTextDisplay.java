// Stand-in server: a text display entity (org.bukkit.entity.TextDisplay), e.g. a vault's balance hologram.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class StandInTextDisplay extends StandInEntity implements TextDisplay {

    private Component text = Component.empty();
    private Billboard billboard;
    private boolean shadowed;
    private Color backgroundColor;

    StandInTextDisplay(StandInWorld world, Location location) {
        super(world, location, EntityType.TEXT_DISPLAY);
    }

    @Override
    public Component text() {
        return text;
    }

    @Override
    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    @Override
    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }
}
