// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the boss bar colour GracePlugin falls back to.
package org.bukkit.boss;

public enum BarColor { RED }
