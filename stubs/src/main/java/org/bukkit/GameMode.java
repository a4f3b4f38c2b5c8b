// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the game modes GracePlugin reads and sets.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
