// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the base of all events.
package org.bukkit.event;

/**
 * Holds the cancelled state for the events that implement Cancellable; PluginManager treats only
 * those as cancellable.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
