// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the boss bar style GracePlugin falls back to.
package org.bukkit.boss;

public enum BarStyle { SOLID }
