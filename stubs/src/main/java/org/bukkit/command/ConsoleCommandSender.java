// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the server console, which holds every permission and prints what it is sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.log(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Host side: every message the console was sent. */
    public List<String> getMessages() { return messages; }
}
