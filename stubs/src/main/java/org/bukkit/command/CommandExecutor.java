// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// what runs a command.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
