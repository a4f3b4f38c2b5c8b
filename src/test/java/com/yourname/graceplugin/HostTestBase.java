package com.yourname.graceplugin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with a world named "world" and PlaceholderAPI, then loads GracePlugin
 * from target/classes through its plugin.yml, as the host loads it.
 */
abstract class HostTestBase {

    @TempDir
    File folder;
    Server server;
    World world;
    GracePlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(folder, new PrintStream(OutputStream.nullOutputStream()));
        world = server.createWorld("world");
        server.getPluginManager().addPlugin(new PlaceholderAPIPlugin());
        enable();
    }

    void enable() throws Exception {
        plugin = (GracePlugin) server.loadPlugin(new File("target/classes"));
    }

    void restart() throws Exception {
        server.disablePlugin(plugin);
        enable();
    }

    // ===== Files =====

    File file(String name) {
        return new File(folder, "plugins/GracePlugin/" + name);
    }

    YamlConfiguration yml(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    /** Sets path/value pairs in one of the plug-in's files, as an admin edits it. */
    void edit(String name, Object... pathValues) throws IOException {
        YamlConfiguration yml = yml(name);
        for (int i = 0; i < pathValues.length; i += 2) yml.set((String) pathValues[i], pathValues[i + 1]);
        yml.save(file(name));
    }

    /** Edits config.yml, then runs grace reload. */
    void configure(Object... pathValues) throws IOException {
        edit("config.yml", pathValues);
        console("grace reload");
    }

    // ===== Senders =====

    /** Runs a console command and returns what the console was sent by it. */
    List<String> console(String line) {
        List<String> messages = server.getConsoleSender().getMessages();
        int from = messages.size();
        server.dispatchCommand(server.getConsoleSender(), line);
        return new ArrayList<>(messages.subList(from, messages.size()));
    }

    /** Runs a command as the player and returns what they were sent meanwhile. */
    List<String> as(Player player, String line) {
        int from = player.getMessages().size();
        player.performCommand(line);
        return new ArrayList<>(player.getMessages().subList(from, player.getMessages().size()));
    }

    Player join(String name, String... permissions) {
        return server.join(name).grant(permissions);
    }

    Location at(double x, double y, double z) {
        return new Location(world, x, y, z);
    }

    // ===== Events and time =====

    <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    EntityDamageByEntityEvent hit(Entity damager, Entity victim) {
        return fire(new EntityDamageByEntityEvent(damager, victim));
    }

    /** Lets real time pass, a second of ticks every 100 ms, until the condition holds. */
    void tickUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            server.tick(20);
        }
    }

    // ===== Text =====

    static String plain(String text) {
        return text == null ? null : text.replaceAll("\u00A7.", "");
    }

    static boolean saw(List<String> messages, String text) {
        return messages.stream().anyMatch(m -> plain(m).contains(text));
    }

    static boolean between(long value, long low, long high) {
        return value >= low && value <= high;
    }
}
