// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a block at a place in a world.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {

    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() { return location; }
}
