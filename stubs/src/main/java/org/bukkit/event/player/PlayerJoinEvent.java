// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player has joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
