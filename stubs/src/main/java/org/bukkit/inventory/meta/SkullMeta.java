// Stand-in for the Paper/Bukkit API interface org.bukkit.inventory.meta.SkullMeta (only the members RelishEconomy calls).
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    boolean setOwnerProfile(PlayerProfile profile);
}
