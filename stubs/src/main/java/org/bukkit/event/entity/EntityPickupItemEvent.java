// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// an entity is about to pick up an item from the ground.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {

    public EntityPickupItemEvent(LivingEntity entity) {
        super(entity);
    }
}
