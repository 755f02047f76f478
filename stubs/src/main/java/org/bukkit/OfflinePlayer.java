// Stand-in of Bukkit's OfflinePlayer: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The online player, or null once they have left. */
    Player getPlayer();
}
