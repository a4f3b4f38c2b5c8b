// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// anything that stands somewhere in a world.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {

    Location getLocation();
}
