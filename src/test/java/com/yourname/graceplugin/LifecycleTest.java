/*
 * Covers what a plugin restart keeps: the default files written on enable, a running grace and its
 * bar restored from data.yml, auto-start used only when nothing was restored, and the move of old
 * runtime keys from config.yml into a new data.yml. restart disables and enables the plugin on the
 * same folder, so each check reads what the previous instance left.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** J1: start, stop and restart. */
class LifecycleTest extends HostTestBase {

    @Test
    void aRestartKeepsTheRunningGraceAndItsBar() throws Exception {
        assertTrue(file("config.yml").exists() && file("grace.yml").exists());
        console("grace start world 100");
        restart();
        assertTrue(file("data.yml").exists());
        assertTrue(plugin.isGraceActive(world));
        // The time kept running in wall time across the restart, so 97 to 100 allows for the gap.
        assertTrue(between(plugin.getGraceRemaining(world), 97, 100));
        assertEquals(1, server.getBossBars(join("Ray")).size());
    }

    @Test
    void autoStartRunsOnlyWhenNoGraceWasRestored() throws Exception {
        // auto-start would use the world duration of 40, which the restored 100-second grace
        // prevents until it is stopped.
        edit("config.yml", "auto-start", true, "worlds.world.duration", 40);
        console("grace start world 100");
        restart();
        assertTrue(between(plugin.getGraceRemaining(world), 97, 100));
        console("grace stop");
        restart();
        assertTrue(between(plugin.getGraceRemaining(world), 38, 40));
    }

    @Test
    void oldConfigRuntimeKeysMoveIntoANewDataYml() throws Exception {
        UUID running = UUID.randomUUID();
        UUID done = UUID.randomUUID();
        server.disablePlugin(plugin);
        // Without data.yml the next enable reads the old keys from config.yml.
        assertTrue(file("data.yml").delete());
        edit("config.yml", "player-grace-data." + running, System.currentTimeMillis() + 60_000,
                "player-grace-completed." + done, true, "extra-life-data." + done, true);
        enable();
        YamlConfiguration data = yml("data.yml");
        assertTrue(data.getLong("player-grace." + running) > System.currentTimeMillis());
        assertTrue(data.getBoolean("player-grace-completed." + done));
        assertEquals(0, data.getInt("extra-lives." + done, -1));
        assertFalse(data.contains("player-grace." + done));
    }
}
