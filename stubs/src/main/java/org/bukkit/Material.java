// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the item types of GracePlugin's tools and panels.
package org.bukkit;

public enum Material {
    AIR, WOODEN_PICKAXE, WOODEN_SHOVEL, LIME_CONCRETE, RED_CONCRETE, CLOCK, LIME_DYE, ORANGE_DYE, COMPARATOR,
    BOOK, MAP, PAPER, BARRIER, LIME_WOOL, RED_WOOL, ARROW
}
