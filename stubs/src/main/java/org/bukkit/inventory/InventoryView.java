// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// what a player sees with an inventory open: it on top, their own below.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {

    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
}
