// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// an arrow or other shot entity.
package org.bukkit.entity;

public interface Projectile extends Entity {

    /** Who shot it: an entity, or another source such as a dispenser. */
    Object getShooter();
}
