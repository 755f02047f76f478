// Stand-in of ProtocolLib's ProtocolManager: the plug-in only checks that one exists.
package com.comphenix.protocol;

public interface ProtocolManager {
}
