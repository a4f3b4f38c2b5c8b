// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a loaded world that counts the particles spawned in it.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public class World {

    private final Server server;
    private final String name;
    private long particlesSpawned;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /** The online players standing in this world. */
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particlesSpawned += count;
    }

    /** Host side: how many particles were spawned here so far. */
    public long getParticlesSpawned() { return particlesSpawned; }

    /** Where players join: block 0, 64, 0. */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
}
