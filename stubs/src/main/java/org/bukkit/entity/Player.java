// Stand-in of Bukkit's Player: the members the plug-in calls; standin.ServerPlayer implements it.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    String getLocale();

    String getClientBrandName();

    String getDisplayName();

    World getWorld();

    boolean isOnline();
}
