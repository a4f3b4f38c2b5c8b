/*
 * Tests drive a permitted player through the region commands: picking corners with the selection
 * tools, claiming, listing, inspecting, flagging, deleting and outlining regions. Each test checks
 * the replies sent, the saved grace.yml, whether block and interact events get cancelled, and the
 * world's particle count after ticks. The select helper hands out the tools and clicks two
 * corners. The claim helper builds on select with fixed corners that the later tests measure
 * against.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J11 to J16: selection tools and regions, run by a player. */
class RegionTest extends HostTestBase {

    /**
     * Passes the grace permission nodes that the tests' commands need, so any refusal a test sees
     * comes from the command's own checks.
     */
    Player builder() {
        return join("Reg", "grace.tools", "grace.claim", "grace.list", "grace.info", "grace.flags",
                "grace.delete", "grace.visualize");
    }

    PlayerInteractEvent rightClick(Player p, ItemStack tool, Location block) {
        return fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, tool, new Block(block)));
    }

    /** Takes the tools and right-clicks the two corners with them. */
    void select(Player p, Location first, Location second) {
        // Clearing first lets the tools land in slots 0 and 1, which the next two lines read.
        p.getInventory().clear();
        p.performCommand("grace tools");
        rightClick(p, p.getInventory().getItem(0), first);
        rightClick(p, p.getInventory().getItem(1), second);
    }

    void claim(Player p, String name) {
        // Every claimed region spans X 1–5, Y 64–70 and Z 2–9; the info and flag tests below check
        // coordinates against these bounds.
        select(p, at(1, 64, 2), at(5, 70, 9));
        p.performCommand("grace claim " + name);
    }

    @Test
    void toolsSelectTwoCornersAndOutlineTheSelection() {
        // The console is refused because the tools must go into a player's inventory.
        assertTrue(saw(console("grace tools"), "Only players can use this command."));
        Player p = builder();
        p.performCommand("grace tools");
        ItemStack pickaxe = p.getInventory().getItem(0);
        ItemStack shovel = p.getInventory().getItem(1);
        assertEquals(Material.WOODEN_PICKAXE, pickaxe.getType());
        assertEquals("Grace Region Selector - Corner 2", plain(shovel.getItemMeta().getDisplayName()));
        assertTrue(rightClick(p, pickaxe, at(1, 64, 2)).isCancelled());
        assertTrue(saw(p.getMessages(), "Selected corner 1 at X:1 Y:64 Z:2"));
        // A plain wooden shovel is not the corner-2 tool: the plug-in tells its tools apart by
        // more than material, so ordinary clicks pass through uncancelled.
        assertFalse(rightClick(p, new ItemStack(Material.WOODEN_SHOVEL), at(7, 64, 7)).isCancelled());
        rightClick(p, shovel, at(5, 70, 9));
        assertTrue(saw(p.getMessages(), "Selected corner 2 at X:5 Y:70 Z:9"));
        // The outline is drawn by a scheduled task, so particles only appear once ticks run.
        server.tick(10);
        assertTrue(world.getParticlesSpawned() > 0);
    }

    @Test
    void claimSavesTheSelectionAsARegionWithEveryFlagOn() {
        Player p = builder();
        assertTrue(saw(as(p, "grace claim base"), "You must select two corners first using the tools."));
        // The corners are given in reverse, yet the saved min and max below are 1,64,2 and 5,70,9,
        // so claiming sorts each axis.
        select(p, at(5, 70, 9), at(1, 64, 2));
        assertTrue(saw(as(p, "grace claim bad.name"), "Invalid region name!"));
        assertTrue(saw(as(p, "grace claim base"), "Region 'base' created successfully!"));
        YamlConfiguration grace = yml("grace.yml");
        assertEquals("world", grace.getString("regions.base.world"));
        assertEquals(List.of(1, 64, 2, 5, 70, 9), List.of(grace.getInt("regions.base.min.x"), grace.getInt("regions.base.min.y"),
                grace.getInt("regions.base.min.z"), grace.getInt("regions.base.max.x"), grace.getInt("regions.base.max.y"),
                grace.getInt("regions.base.max.z")));
        // A fresh claim turns on every known flag.
        GracePlugin.FLAG_NAMES.forEach(f -> assertTrue(grace.getBoolean("regions.base.flags." + f)));
        select(p, at(0, 0, 0), at(1, 1, 1));
        assertTrue(saw(as(p, "grace claim base"), "A region with that name already exists!"));
        // The second corner lies in a world created here, which triggers the same-world check.
        select(p, at(0, 0, 0), new Location(server.createWorld("other"), 1, 1, 1));
        assertTrue(saw(as(p, "grace claim two"), "Both corners must be in the same world!"));
    }

    @Test
    void listAndInfoDescribeRegions() {
        Player p = builder();
        assertTrue(saw(as(p, "grace list"), "No regions have been created yet."));
        claim(p, "base");
        assertTrue(saw(as(p, "grace list"), "- base (World: world)"));
        List<String> info = as(p, "grace info base");
        assertTrue(saw(info, "Min Corner: X:1 Y:64 Z:2") && saw(info, "Max Corner: X:5 Y:70 Z:9"));
        assertTrue(saw(info, "allow-item-pickup: true"));
        assertTrue(saw(as(p, "grace info nope"), "Region 'nope' does not exist!"));
    }

    @Test
    void regionFlagsAreSavedAndDecideInsideTheRegion() {
        Player p = builder();
        claim(p, "base");
        assertTrue(saw(as(p, "grace setflag base allow-block-breaking false"),
                "Flag 'allow-block-breaking' for region 'base' set to false."));
        as(p, "grace base allow-block-placing FALSE");
        YamlConfiguration grace = yml("grace.yml");
        // The default of true makes a missing key fail this assertion, not pass it.
        assertFalse(grace.getBoolean("regions.base.flags.allow-block-breaking", true));
        assertFalse(grace.getBoolean("regions.base.flags.allow-block-placing", true));
        assertTrue(fire(new BlockBreakEvent(new Block(at(3, 65, 4)), p)).isCancelled());
        assertTrue(saw(p.getMessages(), "Block breaking is disabled here."));
        // X 30 lies outside X 1–5, so no region applies there and the break goes through.
        assertFalse(fire(new BlockBreakEvent(new Block(at(30, 65, 4)), p)).isCancelled());
        // 5,70,9 is the max corner itself, so the region's bounds are inclusive.
        assertTrue(fire(new BlockPlaceEvent(new Block(at(5, 70, 9)), p)).isCancelled());
        assertTrue(saw(as(p, "grace setflag base allow-fly false"), "Invalid flag name: allow-fly"));
        assertTrue(saw(as(p, "grace setflag nope allow-pvp false"), "Region 'nope' does not exist!"));
    }

    @Test
    void deleteRemovesTheRegion() {
        Player p = builder();
        claim(p, "base");
        assertTrue(saw(as(p, "grace delete base"), "Region 'base' has been deleted."));
        assertFalse(yml("grace.yml").contains("regions.base"));
        assertTrue(saw(as(p, "grace delete base"), "Region 'base' does not exist!"));
    }

    @Test
    void visualizeTogglesTheRegionOutline() throws Exception {
        Player p = builder();
        claim(p, "base");
        assertTrue(saw(as(p, "grace visualize nope"), "Region 'nope' does not exist!"));
        assertTrue(saw(as(p, "grace visualize base"), "Showing outline for region 'base'."));
        long before = world.getParticlesSpawned();
        server.tick(10);
        assertTrue(world.getParticlesSpawned() > before);
        assertTrue(saw(as(p, "grace visualize base"), "Stopped showing outline for region 'base'."));
        before = world.getParticlesSpawned();
        server.tick(10);
        // The count must stay unchanged, so once the outline is toggled off nothing else,
        // including the earlier selection outline, may spawn particles.
        assertEquals(before, world.getParticlesSpawned());
        // Turning visualization off in the config is checked before the region lookup, so the
        // command is refused even for an existing region.
        configure("region-visualization.enabled", false);
        assertTrue(saw(as(p, "grace visualize base"), "Region visualization is disabled in the config."));
    }
}
