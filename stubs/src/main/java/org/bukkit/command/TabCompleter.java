// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// what completes a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
