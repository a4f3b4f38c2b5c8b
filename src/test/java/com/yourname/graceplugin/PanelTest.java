/*
 * Clicks through the admin, flag and region inventory panels as a player and checks each button's
 * effect on the grace, on the flags saved in grace.yml and on the open view. click fires an
 * InventoryClickEvent at a slot of the open view with shift and right-click set as asked, and
 * button reopens the admin panel first because actions such as start close it.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

/** J17 and J18: the inventory panels, clicked by a player. */
class PanelTest extends HostTestBase {

    InventoryClickEvent click(Player p, int slot, boolean shift, boolean right) {
        return fire(new InventoryClickEvent(p.getOpenInventory(), slot, shift, right));
    }

    /** Opens the admin panel and clicks one of its buttons. */
    void button(Player p, int slot) {
        p.performCommand("grace gui");
        click(p, slot, false, false);
    }

    String title(Player p) {
        return plain(p.getOpenInventory().getTitle());
    }

    String itemName(Player p, int slot) {
        return plain(p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName());
    }

    @Test
    void adminPanelButtonsRunTheirActions() {
        Player p = join("Ada", "grace.gui", "grace.start", "grace.pause", "grace.resume", "grace.stop",
                "grace.extend", "grace.reduce", "grace.reload", "grace.globalflag", "grace.regions");
        p.performCommand("grace gui");
        assertEquals("Grace Admin Panel", title(p));
        // The click is cancelled so the icon stays put; slot 10 starts the grace and closes the
        // view.
        assertTrue(click(p, 10, false, false).isCancelled());
        assertTrue(plugin.isGraceActive(world));
        assertNull(p.getOpenInventory());
        // Slot 11 toggles pause, 13 adds and 14 removes 60 seconds from the default 300, 16
        // reloads and 12 stops.
        button(p, 11);
        assertTrue(plugin.isGracePaused(world));
        button(p, 11);
        assertFalse(plugin.isGracePaused(world));
        button(p, 13);
        assertTrue(between(plugin.getGraceRemaining(world), 358, 360));
        button(p, 14);
        assertTrue(between(plugin.getGraceRemaining(world), 298, 300));
        button(p, 16);
        assertTrue(saw(p.getMessages(), "Grace plugin config reloaded!"));
        button(p, 12);
        assertFalse(plugin.isGraceActive(world));
        button(p, 15);
        assertEquals("Grace Flag Panel", title(p));
        // Slot 10 toggles the global allow-pvp and leaves the flag panel open; 31 and then 23
        // reach region management.
        click(p, 10, false, false);
        assertFalse(yml("grace.yml").getBoolean("global-flags.allow-pvp", true));
        assertEquals("Grace Flag Panel", title(p));
        click(p, 31, false, false);
        click(p, 23, false, false);
        assertEquals("Grace Region Management", title(p));
    }

    @Test
    void regionPanelPagesEditsTeleportsAndDeletes() throws Exception {
        YamlConfiguration grace = yml("grace.yml");
        // 37 regions fill a page of 36 and put r36 alone on the second page.
        for (int i = 0; i < 37; i++) {
            String base = "regions.r" + i;
            grace.set(base + ".world", "world");
            grace.set(base + ".min.x", 0);
            grace.set(base + ".min.y", 60);
            grace.set(base + ".min.z", 0);
            grace.set(base + ".max.x", 10);
            grace.set(base + ".max.y", 70);
            grace.set(base + ".max.z", 10);
        }
        grace.save(file("grace.yml"));
        console("grace reload");
        Player p = join("Reo", "grace.regions", "grace.flags", "grace.delete");
        p.performCommand("grace regions");
        assertEquals("r0", itemName(p, 0));
        // 38 turns to the next page and 36 turns back.
        click(p, 38, false, false);
        assertEquals("r36", itemName(p, 0));
        click(p, 36, false, false);
        assertEquals("r0", itemName(p, 0));
        // A right click teleports to the region: x 5.5 is the middle of block 5 between 0 and 10,
        // and y 61 is one above min y 60.
        click(p, 0, false, true);
        assertEquals(5.5, p.getLocation().getX());
        assertEquals(61, p.getLocation().getY());
        click(p, 0, false, false);
        assertEquals("Grace Region Flags", title(p));
        click(p, 10, false, false);
        assertFalse(yml("grace.yml").getBoolean("regions.r0.flags.allow-pvp", true));
        click(p, 31, false, false);
        // A shift click deletes r1 from disk and the list closes up, so r2 takes its slot.
        click(p, 1, true, false);
        assertFalse(yml("grace.yml").contains("regions.r1"));
        assertEquals("r2", itemName(p, 1));
    }
}
