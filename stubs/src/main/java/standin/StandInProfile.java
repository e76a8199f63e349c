// Stand-in server: an org.bukkit.profile.PlayerProfile made by Bukkit.createPlayerProfile (a player head's owner).
package standin;

import java.net.URL;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Textures textures = new Textures();

    StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures given) {
        // Only the skin URL is copied; Bukkit's profile copies the cape and skin model as well.
        textures.setSkin(given == null ? null : given.getSkin());
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl;
        }
    }
}
