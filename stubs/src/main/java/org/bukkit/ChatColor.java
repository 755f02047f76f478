// Stand-in of Bukkit's ChatColor: the two colours the plug-in uses, as their legacy codes.
package org.bukkit;

public enum ChatColor {
    RED('c'),
    GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
