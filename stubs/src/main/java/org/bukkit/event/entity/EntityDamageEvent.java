// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// an entity is about to take damage, from any cause.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    public EntityDamageEvent(Entity damagee) {
        super(damagee);
    }
}
