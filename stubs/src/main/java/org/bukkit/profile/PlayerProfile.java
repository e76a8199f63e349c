// Stand-in for the Paper/Bukkit API interface org.bukkit.profile.PlayerProfile (only the members RelishEconomy and
// the stand-ins call): a player's id, name and skin, as a player head shows it.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();

    String getName();

    /** The profile's own textures object: changes to it change the profile. */
    PlayerTextures getTextures();

    /** Copies the given textures into the profile. */
    void setTextures(PlayerTextures textures);
}
