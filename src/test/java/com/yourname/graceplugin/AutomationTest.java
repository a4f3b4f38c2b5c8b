/*
 * Covers automation hooks, the clock schedule, the PlaceholderAPI expansion and tab completion,
 * driving the plugin through console commands, joins and server ticks. configure writes config.yml
 * and runs grace reload, so each setting is in force before the command that needs it. Remaining
 * times are checked as ranges because they follow wall-clock time, which moves between a command
 * and its check.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** J30 to J32: automation, the schedule, placeholders and tab completion. */
class AutomationTest extends HostTestBase {

    @Test
    void automationRunsCommandsAndBroadcastsOnStartAndEnd() throws Exception {
        // %world% in commands and broadcasts is filled with the world's name, so the start command
        // becomes grace extend 60 world and runs as the grace begins.
        configure("automation.on-start-commands", List.of("grace extend 60 %world%"),
                "automation.on-end-commands", List.of("grace flag allow-pvp false"),
                "automation.on-start-broadcast", "&aGrace in %world%", "automation.on-end-broadcast", "&cOver in %world%");
        Player p = join("Aut");
        console("grace start world 100");
        // 100 seconds from the start plus 60 from the on-start extend gives 160, less up to two
        // seconds of elapsed time.
        assertTrue(between(plugin.getGraceRemaining(world), 158, 160));
        assertTrue(saw(p.getMessages(), "Grace in world"));
        console("grace stop");
        assertTrue(saw(p.getMessages(), "Over in world"));
        assertFalse(yml("grace.yml").getBoolean("global-flags.allow-pvp", true));
    }

    @Test
    void scheduleStartsAndStopsAtTheSetMinute() throws Exception {
        // A minute that turns over between the setting and the check would miss it.
        if (LocalTime.now().getSecond() >= 57) Thread.sleep(4000);
        // The schedule matches HH:mm, so the current minute serves as the start time and twenty
        // ticks give the scheduler a chance to check it.
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        configure("automation.schedule.enabled", true, "automation.schedule.start-time", now);
        server.tick(20);
        assertTrue(plugin.isGraceActive(world));
        // Blanking the start time while the end time equals the same minute lets the next check
        // stop the grace instead of starting it again.
        configure("automation.schedule.start-time", "", "automation.schedule.end-time", now);
        server.tick(20);
        assertFalse(plugin.isGraceActive(world));
    }

    @Test
    void placeholdersResolveThroughPlaceholderApi() throws Exception {
        Player p = join("Pla");
        String text = "%grace_active% %grace_paused% %grace_world_grace_enabled% %grace_remaining_short% %grace_region% %grace_flag_allow-pvp% %grace_player_active% %grace_nope%";
        assertEquals("false false true 00:00 none true false %grace_nope%", PlaceholderAPI.setPlaceholders(p, text));
        console("grace start world 90");
        // The short time reads 01:30 or 01:29 depending on whether a second passed since the
        // start, and the player value turns true because their world is now under grace.
        assertTrue(PlaceholderAPI.setPlaceholders(p, text).matches("true false true 01:(29|30) none true true %grace_nope%"));
        console("grace pause");
        String held = PlaceholderAPI.setPlaceholders(p, "%grace_remaining% %grace_remaining_short%");
        // Waiting over two seconds of real time shows the paused time is frozen, not just the same
        // second by chance.
        Thread.sleep(2100);
        assertEquals(held, PlaceholderAPI.setPlaceholders(p, "%grace_remaining% %grace_remaining_short%"));
        // Disabling removes the expansion, so PlaceholderAPI leaves the token as it was written.
        server.disablePlugin(plugin);
        assertEquals("%grace_active%", PlaceholderAPI.setPlaceholders(p, "%grace_active%"));
    }

    @Test
    void withoutPlaceholderApiThePluginStillStarts() throws Exception {
        server.disablePlugin(plugin);
        // PlaceholderAPI is turned off before GracePlugin comes back, so the plugin starts without
        // it, logs the notice and still answers commands.
        server.disablePlugin(server.getPluginManager().getPlugin("PlaceholderAPI"));
        enable();
        assertTrue(server.getLog().contains("[GracePlugin] PlaceholderAPI not found. Placeholders will not be available."));
        assertTrue(saw(console("grace status"), "Status: INACTIVE"));
    }

    @Test
    void tabOffersWhatTheSenderMayUse() throws Exception {
        CommandSender console = server.getConsoleSender();
        Player p = join("Tab", "grace.start", "grace.flags");
        edit("grace.yml", "regions.base.world", "world");
        console("grace reload");
        List<String> allFlags = GracePlugin.FLAG_NAMES;
        // Only start, setflag and help come back for a player with grace.start and grace.flags, in
        // that order.
        assertEquals(List.of("start", "setflag", "help"), server.tabComplete(p, "grace "));
        assertEquals(List.of("allow-pvp", "allow-player-damage"), server.tabComplete(console, "grace flag allow-p"));
        assertEquals(List.of("true", "false"), server.tabComplete(console, "grace flag allow-pvp "));
        assertEquals(List.of("base"), server.tabComplete(console, "grace info b"));
        assertEquals(allFlags, server.tabComplete(p, "grace setflag base "));
        assertEquals(List.of("false"), server.tabComplete(p, "grace setflag base allow-pvp f"));
        assertEquals(List.of("Tab"), server.tabComplete(console, "grace grant T"));
        // A region name used directly as the subcommand completes to flag names and then to true
        // or false, as setflag does.
        assertEquals(allFlags, server.tabComplete(p, "grace base "));
        assertEquals(List.of("true", "false"), server.tabComplete(p, "grace base allow-pvp "));
    }
}
