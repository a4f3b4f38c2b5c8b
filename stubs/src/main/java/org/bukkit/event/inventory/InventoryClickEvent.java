// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a player clicked a slot of the inventory view they have open.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The raw slot counts through the whole view: the top inventory first, then the player's own.
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;
    private final boolean shiftClick;
    private final boolean rightClick;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick, boolean rightClick) {
        this.view = view;
        int topSize = view.getTopInventory().getSize();
        this.clickedInventory = rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        this.slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        this.shiftClick = shiftClick;
        this.rightClick = rightClick;
    }

    public LivingEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return slot; }
    public ItemStack getCurrentItem() { return clickedInventory.getItem(slot); }
    public boolean isShiftClick() { return shiftClick; }
    public boolean isRightClick() { return rightClick; }
}
