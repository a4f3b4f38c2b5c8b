// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// boss bar flags; GracePlugin sets none.
package org.bukkit.boss;

public enum BarFlag { }
