// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// what a player did with the mouse.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
