// Stand-in for the Paper/Bukkit API interface org.bukkit.profile.PlayerTextures (only the members RelishEconomy and
// the stand-ins call).
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);
}
