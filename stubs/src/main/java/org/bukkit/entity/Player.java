// Stand-in for the Paper/Bukkit API interface org.bukkit.entity.Player (only the members RelishEconomy and the
// stand-ins call).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
