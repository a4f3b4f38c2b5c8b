// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a mob is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {

    /** Why the mob spawns; CUSTOM is a plug-in's spawn. */
    public enum SpawnReason { NATURAL, CUSTOM }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return getEntity().getLocation(); }
}
