// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a plug-in the server holds by name.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
