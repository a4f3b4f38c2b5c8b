// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// an entity that can be hurt: a player or a mob.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
