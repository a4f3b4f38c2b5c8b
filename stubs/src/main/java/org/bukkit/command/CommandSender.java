// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// whoever runs a command: the console or a player.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
