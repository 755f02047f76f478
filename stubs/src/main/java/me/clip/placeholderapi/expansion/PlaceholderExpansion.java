// Stand-in of PlaceholderAPI's PlaceholderExpansion: answers %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder as it was. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        Bukkit.getServer().registerExpansion(this);
        return true;
    }
}
