// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the server itself, holding worlds, players, plug-ins, commands, the scheduler and ban lists.
package org.bukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Host-side calls (createWorld, loadPlugin, disablePlugin, join, quit, tick, tabComplete) do the
 * server's part; the others answer the plug-in. Creating a Server makes it the one Bukkit serves.
 */
public class Server {

    private final File folder;
    private final PrintStream out;
    private final List<String> log = new ArrayList<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> knownPlayers = new HashMap<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private final List<BossBar> bossBars = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** The server's folder holds plugins/; what it prints goes to out and to getLog(). */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    // ===== Output =====

    /** Prints a console line, colour codes stripped, and keeps it for getLog. */
    public void log(String line) {
        String plain = line.replaceAll(ChatColor.COLOR_CHAR + "[0-9a-fk-orx]", "");
        log.add(plain);
        out.println(plain);
    }

    public List<String> getLog() { return log; }

    // ===== Worlds and players =====

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new World(this, name));
    }

    /** Looked up without regard to case. */
    public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public List<Player> getOnlinePlayers() { return new ArrayList<>(onlinePlayers); }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public Player getPlayer(UUID id) {
        return onlinePlayers.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** A player who joined before, else one under the typed name, offline, with no play history. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = knownPlayers.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return known;
        UUID id = offlineId(name);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean hasPlayedBefore() { return false; }
            @Override public boolean isOnline() { return false; }
        };
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player connects: the same name keeps its UUID, place and play history. A first join
     * starts at the first world's spawn. Fires PlayerJoinEvent.
     */
    public Player join(String name) {
        Player player = knownPlayers.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            player = new Player(this, name, offlineId(name), worlds.values().iterator().next().getSpawnLocation());
            knownPlayers.put(name.toLowerCase(Locale.ROOT), player);
        }
        onlinePlayers.add(player);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player disconnects: fires PlayerQuitEvent, then the player is offline. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player);
        player.setOnline(false);
    }

    /** Sent to every online player and to the console. */
    public int broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
        return onlinePlayers.size();
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.computeIfAbsent(type, t -> new BanList());
    }

    public BossBar createBossBar(String title) {
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    /** Host side: the bars that show to this player now. */
    public List<BossBar> getBossBars(Player player) {
        return bossBars.stream().filter(b -> b.getPlayers().contains(player)).toList();
    }

    // ===== Plug-ins and commands =====

    public PluginManager getPluginManager() { return pluginManager; }

    /**
     * Loads a plug-in from its jar or classes folder: reads its plugin.yml, creates the main
     * class, registers its commands and enables it. Its data folder is plugins/<name>/.
     */
    public JavaPlugin loadPlugin(File jarOrClasses) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrClasses.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException(jarOrClasses + " holds no plugin.yml");
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        String name = yml.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, plugin));
            }
        }
        pluginManager.addPlugin(plugin);
        log("[" + name + "] Enabling " + name + " v" + yml.getString("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Calls onDisable, then drops the plug-in's tasks, listeners and commands. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin) javaPlugin.onDisable();
        tasks.removeIf(t -> t.plugin == plugin);
        commands.values().removeIf(c -> c.getPlugin() == plugin);
        pluginManager.removePlugin(plugin);
    }

    /** Disables every plug-in, the last loaded first, as a server does when it stops. */
    public void shutdown() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs "name args..." through the named command's executor; an unknown name is answered. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host side: what Tab offers after the typed line; a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ===== Scheduler =====

    /** One scheduled runnable. A period of 0 runs it once. */
    public static final class Task {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        public void cancel() { cancelled = true; }
    }

    /** A delay of 0 runs the task on the next tick. */
    public Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** One server tick: runs every task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) continue;
            if (task.period > 0) task.due += task.period;
            else task.cancelled = true;
            task.body.run();
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** Host side: runs that many ticks at once. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }
}
