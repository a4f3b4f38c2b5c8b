// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player is leaving.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
