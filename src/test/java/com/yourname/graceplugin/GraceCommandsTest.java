/*
 * Drives the world grace from the console and checks what players see and what is saved: help
 * filtered by permission, start and its argument errors, the boss-bar countdown and its end, stop,
 * pause and resume, extend and reduce, status, reload and the global flag command. console returns
 * the console's replies, while effects on players are read from their recorded messages, titles,
 * sounds and boss bars. The world may be left out, and the time can come before or after it.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.junit.jupiter.api.Test;

/** J2 to J10 and J29: the world grace, run from the console. */
class GraceCommandsTest extends HostTestBase {

    @Test
    void helpListsOnlyWhatTheSenderMayRun() {
        // The console's help includes the visualize entry that a sender with only grace.status
        // never sees.
        assertTrue(saw(console("grace"), "/grace visualize <region>"));
        List<String> few = as(join("Pat", "grace.status"), "grace help");
        assertTrue(saw(few, "/grace status"));
        assertFalse(saw(few, "/grace start"));
        assertEquals(5, few.size());
    }

    @Test
    void startTellsTheWorldShowsTheBarAndSaves() {
        Player p = join("Sam");
        // With no time the default duration is used, 5 minutes here.
        console("grace start");
        assertTrue(saw(p.getMessages(), "Grace period started for 5 minute(s) and 0 second(s)!"));
        assertEquals(List.of(Sound.ENTITY_PLAYER_LEVELUP), p.getSounds());
        assertEquals(1, server.getBossBars(p).size());
        assertTrue(yml("data.yml").getBoolean("worlds.world.active"));
        // A second start on an active world is refused even with a different time.
        assertTrue(saw(console("grace start 90"), "Grace period is already active!"));
        console("grace stop");
        console("grace start world 90");
        assertTrue(saw(p.getMessages(), "Grace period started for 1 minute(s) and 30 second(s)!"));
        // 0 is not positive, nowhere is read as a world name that does not exist, and soon after a
        // world is not a time.
        assertTrue(saw(console("grace start 0"), "Time must be a positive number!"));
        assertTrue(saw(console("grace start nowhere"), "World 'nowhere' not found!"));
        assertTrue(saw(console("grace start world soon"), "Invalid time!"));
    }

    @Test
    void countdownMovesTheBarWarnsAndEnds() throws Exception {
        configure("warning-intervals.1", "&cLast %time%!");
        Player p = join("Kim");
        // Three seconds keeps the run short; the bar is fetched now because the end removes its
        // players.
        console("grace start world 3");
        BossBar bar = server.getBossBars(p).get(0);
        server.tick();
        // After a tick the bar has dropped below full and the title shows 2 or 3 seconds,
        // depending on elapsed wall time.
        assertTrue(bar.getProgress() < 1.0);
        assertTrue(plain(bar.getTitle()).matches("Grace Period Ends In: [23] second\\(s\\)"));
        // Ticks in real time until the end title arrives, waiting at most 5 seconds for a 3-second
        // grace.
        tickUntil(() -> p.getTitle() != null, 5000);
        assertTrue(saw(p.getMessages(), "Last 1 second(s)!"));
        assertTrue(p.getSounds().containsAll(List.of(Sound.BLOCK_NOTE_BLOCK_PLING, Sound.ENTITY_ENDER_DRAGON_GROWL)));
        assertEquals("Grace Period Ended!", plain(p.getTitle()));
        assertEquals("PVP is now enabled!", plain(p.getSubtitle()));
        assertTrue(saw(p.getMessages(), "Grace period has ended! PVP is now enabled."));
        assertTrue(bar.getPlayers().isEmpty());
        assertFalse(yml("data.yml").getBoolean("worlds.world.active"));
    }

    @Test
    void stopEndsTheGraceAtOnce() {
        Player p = join("Lee");
        console("grace start world 100");
        BossBar bar = server.getBossBars(p).get(0);
        // The named form stops world; the later bare stop finds nothing left to stop.
        assertTrue(saw(console("grace stop world"), "Grace period has been stopped!"));
        assertEquals("Grace Stopped!", plain(p.getTitle()));
        assertTrue(bar.getPlayers().isEmpty());
        assertFalse(plugin.isGraceActive(world));
        assertTrue(saw(console("grace stop"), "Grace period is not currently active!"));
    }

    @Test
    void pauseHoldsTheTimeAndResumeRunsItAgain() throws Exception {
        Player p = join("Max");
        console("grace start world 100");
        assertTrue(saw(console("grace pause"), "Grace period paused successfully."));
        assertTrue(saw(p.getMessages(), "Grace period has been paused!"));
        long held = plugin.getGraceRemaining(world);
        // A second of real time plus a second of ticks must leave the paused time unchanged.
        Thread.sleep(1100);
        server.tick(20);
        assertEquals(held, plugin.getGraceRemaining(world));
        assertTrue(saw(console("grace pause world"), "Grace period is already paused!"));
        console("grace resume world");
        assertTrue(saw(p.getMessages(), "Grace period has been resumed!"));
        Thread.sleep(1100);
        server.tick(20);
        assertTrue(plugin.getGraceRemaining(world) < held);
        assertTrue(plain(server.getBossBars(p).get(0).getTitle()).startsWith("Grace Period Ends In"));
    }

    @Test
    void extendAndReduceMoveTheEnd() {
        Player p = join("Ann");
        console("grace start world 100");
        console("grace extend 50");
        // 100 plus 50 gives 150, less up to two seconds; reducing by 30 then leaves 118 to 120.
        assertTrue(between(plugin.getGraceRemaining(world), 148, 150));
        assertTrue(saw(p.getMessages(), "Grace period extended by 50 second(s)!"));
        console("grace reduce 30 world");
        assertTrue(between(plugin.getGraceRemaining(world), 118, 120));
        assertTrue(saw(console("grace extend ten"), "Invalid time!"));
        // Reducing by more than remains ends the grace at once, with the same end title as a
        // natural finish.
        console("grace reduce 500");
        assertTrue(saw(p.getMessages(), "Grace period ended due to reduction."));
        assertEquals("Grace Period Ended!", plain(p.getTitle()));
        assertFalse(plugin.isGraceActive(world));
    }

    @Test
    void statusShowsRunningWorldsThenEveryGlobalFlag() {
        assertTrue(saw(console("grace status"), "Status: INACTIVE"));
        console("grace start world 90");
        console("grace pause");
        List<String> lines = console("grace status").stream().map(HostTestBase::plain).toList();
        // The second line holds the paused world with its frozen time, and the flag list follows.
        assertTrue(lines.get(1).matches("world: 1 minute\\(s\\) and (29|30) second\\(s\\) \\(PAUSED\\)"));
        assertEquals("allow-pvp: true", lines.get(3));
        // One line per known flag plus four others, so the count follows FLAG_NAMES as it grows.
        assertEquals(GracePlugin.FLAG_NAMES.size() + 4, lines.size());
    }

    @Test
    void reloadPutsEditedSettingsAndFlagsInForce() throws Exception {
        edit("config.yml", "messages.grace-started", "&aGo for %time%");
        edit("grace.yml", "global-flags.allow-item-drop", false);
        Player p = join("Ola");
        assertTrue(saw(console("grace reload"), "Grace plugin config reloaded!"));
        console("grace start world 60");
        assertTrue(saw(p.getMessages(), "Go for 1 minute(s) and 0 second(s)"));
        // The reloaded global allow-item-drop false cancels the drop although no grace is running.
        assertTrue(fire(new PlayerDropItemEvent(p)).isCancelled());
    }

    @Test
    void flagCommandSetsAGlobalFlagAtOnceAndSavesIt() {
        Player a = join("Ari");
        Player b = join("Bea");
        // The flag name is matched without regard to case and echoed in lower case.
        assertTrue(saw(console("grace flag ALLOW-PVP false"), "Global flag 'allow-pvp' set to false."));
        assertFalse(yml("grace.yml").getBoolean("global-flags.allow-pvp", true));
        assertTrue(hit(a, b).isCancelled());
        assertTrue(saw(console("grace flag fly true"), "Invalid flag name!"));
        assertTrue(saw(console("grace flag allow-pvp maybe"), "Value must be 'true' or 'false'."));
    }

    @Test
    void bossBarFollowsPlayersInAndOutOfWorlds() {
        World nether = server.createWorld("nether");
        console("grace start world 100");
        console("grace start nether 100");
        Player p = join("Vic");
        BossBar worldBar = server.getBossBars(p).get(0);
        // Moving to the nether takes the player off the world bar and onto the nether grace's own
        // bar; quitting removes every bar.
        p.teleport(nether.getSpawnLocation());
        assertFalse(worldBar.getPlayers().contains(p));
        assertNotSame(worldBar, server.getBossBars(p).get(0));
        server.quit(p);
        assertTrue(server.getBossBars(p).isEmpty());
    }
}
