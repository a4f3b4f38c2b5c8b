// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player known by name, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
