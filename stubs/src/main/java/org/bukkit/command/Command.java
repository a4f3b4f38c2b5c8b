// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a named command.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
