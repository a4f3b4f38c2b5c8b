// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the particle GracePlugin draws outlines with by default.
package org.bukkit;

public enum Particle { FLAME }
