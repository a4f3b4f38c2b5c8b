// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player typed a command, which runs unless this is cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole typed line, with its leading slash. */
    public String getMessage() { return message; }
}
