// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player has died; handlers decide what is kept and said.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Event;

/**
 * Extends Event directly in this stub, unlike Bukkit, where it extends EntityDeathEvent; here it
 * is neither an EntityDeathEvent nor an EntityEvent.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private final List<ItemStack> drops;
    private String deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;
    private int droppedExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() { return player; }
    public List<ItemStack> getDrops() { return drops; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keepLevel) { this.keepLevel = keepLevel; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int droppedExp) { this.droppedExp = droppedExp; }
}
