// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the sounds GracePlugin plays.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_ENDER_DRAGON_GROWL, BLOCK_NOTE_BLOCK_PLING, ENTITY_VILLAGER_NO,
    ENTITY_EXPERIENCE_ORB_PICKUP
}
