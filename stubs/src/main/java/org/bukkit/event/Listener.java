// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
