// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// an event a handler may cancel.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
