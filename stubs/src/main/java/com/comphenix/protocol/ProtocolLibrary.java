// Stand-in of ProtocolLib's ProtocolLibrary: its manager is there only while a plug-in named
// ProtocolLib is enabled on the stand-in server.
package com.comphenix.protocol;

import org.bukkit.Bukkit;

public class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new ProtocolManager() {
    };

    public static ProtocolManager getProtocolManager() {
        return Bukkit.getPluginManager().isPluginEnabled("ProtocolLib") ? MANAGER : null;
    }
}
