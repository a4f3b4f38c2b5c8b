// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the order handlers run in, first to last.
package org.bukkit.event;

public enum EventPriority { NORMAL, HIGH }
