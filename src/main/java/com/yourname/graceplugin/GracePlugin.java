/*
 * Runs timed grace periods per world on a Bukkit server, plus location-based protection flags.
 * Each world's WorldGrace entry holds a deadline or a frozen remainder, and a one-second task per
 * world sends warnings, moves a boss bar and ends grace, after which the configured commands run.
 * Event handlers decide PvP, damage, block edits, spawning, drops, pickups, commands and flight
 * from a region flag, then a per-world default, then a global flag. While grace applies to a
 * player, a death spends an extra life or schedules a ban. onEnable must load config.yml before
 * grace.yml and data.yml, because those loaders read values it sets, and most state changes are
 * written to data.yml at once.
 */
package com.yourname.graceplugin;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as its own listener in registerEventsAndCommands. The repeating tasks started in
 * onEnable use runTaskTimer, so they run on the main server thread alongside the handlers, and the
 * plain HashMaps below are read and written from that one thread.
 */
public class GracePlugin extends JavaPlugin implements Listener {

    // ========== DATA STRUCTURES ==========
    public static class WorldGrace {
        /**
         * Serves as the key in worldGraces and as the name passed to Bukkit.getWorld when sending
         * messages and sounds and when filling the boss bar.
         */
        public String worldName;
        /**
         * Set by a start and cleared by stop, end, or restoreWorldGraceState when it finds the
         * deadline already passed; a paused grace stays active.
         */
        public boolean active;
        /**
         * Meaningful only while active and not paused. pauseGrace moves the remainder into
         * pausedTime, and resumeGrace rebuilds this field from it.
         */
        public long endTime;            // epoch ms
        /**
         * The boss bar's full scale. Extend and reduce shift it along with the deadline, and
         * reduce keeps it at least 1.
         */
        public long durationSeconds;
        /**
         * While true the timer is cancelled, endTime is stale, and the remainder lives in
         * pausedTime.
         */
        public boolean paused;
        /**
         * Set to endTime minus now by pauseGrace, grown or shrunk directly by extend and reduce
         * while paused, and turned back into a deadline by resumeGrace.
         */
        public long pausedTime;         // ms remaining when paused
        /**
         * Repeating task that counts down; null while paused or inactive. startGraceTimer cancels
         * any existing one first, so one WorldGrace has at most one live timer through that
         * method.
         */
        public BukkitRunnable timer;
        /**
         * Shared bar for the world's players. Players are added on creation, join and world
         * change, and removed on quit and leaving; stop and end clear the bar entirely.
         */
        public BossBar bossBar;
        /**
         * Seconds left at the previous tick. A warning fires only when the countdown crosses a
         * threshold from above, so refreshWarningState seeds this before a timer starts.
         */
        public long previousTimeLeft;
        /**
         * Warning thresholds in seconds already announced in this run. Cleared on start;
         * refreshWarningState drops any threshold above the current remainder.
         */
        public final Set<Long> warningsSent = new HashSet<>();

        /**
         * Used as WorldGrace::new by computeIfAbsent, so the map key passed there becomes
         * worldName. All other fields start inactive, unpaused and zero.
         */
        public WorldGrace(String worldName) {
            this.worldName = worldName;
        }
    }

    // ========== FIELDS ==========
    private FileConfiguration config;           // config.yml -> this.config (getConfig)
    /**
     * Edited by region GUI clicks and global flag toggles and written back through saveGraceYml;
     * loadGraceYml reads it from disk.
     */
    private FileConfiguration graceYml;         // grace.yml (regions/global flags)
    private File graceYmlFile;
    /**
     * Holds world states, personal grace deadlines, completed-grace UUIDs, extra-life counts and
     * reset dates. saveDataYml rebuilds each of those sections from the in-memory maps on every
     * save.
     */
    private FileConfiguration dataYml;          // data.yml (runtime state)
    private File dataYmlFile;

    /**
     * The only holder of active, paused and deadline state per world. It is mirrored into
     * data.yml's worlds section and refilled from it at startup.
     */
    private final Map<String, WorldGrace> worldGraces = new HashMap<>();

    /**
     * Fallback length in seconds for manual starts with no positive duration, and the default
     * per-world duration in getGraceDurationForWorld.
     */
    private long graceDurationSeconds = 300L;
    /**
     * Used by startGraceForAllConfigured only when a world's duration is zero or negative, because
     * getGraceDurationForWorld already falls back to graceDurationSeconds.
     */
    private long autoStartDurationSeconds = 120L;
    /**
     * When this or graceStartsFromJoin is set, grace is judged per player from playerGraceEndTimes
     * instead of per world. This covers PvP, damage, hunger, deaths and the boss bar title.
     */
    private boolean perPlayerGraceEnabled;
    /**
     * Seconds of automatic personal grace given on a first join, and the fallback length for
     * grantPersonalGrace.
     */
    private long perPlayerGraceDuration = 300L;
    private boolean graceStartsFromJoin;
    /**
     * Cancels every kind of damage to a player while grace applies to them, not just PvP hits.
     */
    private boolean noDamageEverything;
    /**
     * Lets a death during grace be undone by spending one extra life; this is checked before any
     * deathban.
     */
    private boolean extraLifeEnabled;
    /**
     * Read in onFoodLevelChange, which cancels only drops in food level, so eating still raises
     * it.
     */
    private boolean noHungerLoss;
    /**
     * The action-bar countdown is sent only in per-player mode. The expiry task refreshes it every
     * second for players with time left.
     */
    private boolean actionBarCountdown;
    /**
     * Lives each player starts with. loadConfig clamps it to zero or more, and grace.extralives.N
     * permissions can raise it per player.
     */
    private int extraLives = 1;
    /**
     * Refills lives to the player's maximum the first time the stored reset date differs from
     * today.
     */
    private boolean extraLivesDailyReset;

    // Deathban settings (from config deathban.*)
    private boolean deathbanEnabled = true;
    /**
     * Ban message and kick reason. worlds.<world>.deathban.banreason can override it per world.
     */
    private String deathbanReason = "You have been eliminated!";
    /**
     * Seconds between the death and the ban. It is multiplied by 20 to give the scheduler delay in
     * ticks, so 60 becomes 1200 ticks.
     */
    private int deathbanDelay = 60;
    /**
     * When true, a deathbanned player still online when the ban lands is put into spectator mode
     * and kicked 100 ticks later, instead of at once.
     */
    private boolean spectatorAfterDeath = true;
    /**
     * Ban length in seconds. Zero makes the unban date null, which Bukkit's ban list treats as a
     * ban with no expiry.
     */
    private long deathbanTime = 2629800L;
    /**
     * Adds an IP ban next to the name ban, but only when the player's address was known at death.
     */
    private boolean deathbanIP;
    /**
     * When true, players holding grace.deathban.ignore are exempt from the deathban.
     */
    private boolean deathbanIgnorePermission;

    // Automation
    private List<String> onStartCommands = new ArrayList<>();
    /**
     * Console commands run when a world's grace stops or ends, with %world% replaced by the world
     * name.
     */
    private List<String> onEndCommands = new ArrayList<>();
    /**
     * An empty string disables the start broadcast; the text is colour-translated and gets %world%
     * replaced.
     */
    private String onStartBroadcast = "";
    private String onEndBroadcast = "";
    /**
     * When false the once-per-second schedule task returns straight away.
     */
    private boolean scheduleEnabled;
    /**
     * Compared as an exact HH:mm string once per second, so a match lasts a whole minute. The
     * active-grace checks in scheduleAutomationCheck keep that minute from starting or stopping
     * grace again and again.
     */
    private String scheduleStartTime = "";
    private String scheduleEndTime = "";

    // Region visualization
    private boolean regionVisualizationEnabled = true;
    /**
     * Resolved from config with parseParticleSafe, which falls back to FLAME for unknown names.
     */
    private Particle regionParticle = Particle.FLAME;
    /**
     * Controls only the outline of a player's two selected corners; outlines of toggled regions
     * are drawn whether or not this is set.
     */
    private boolean showSelectionOutline = true;

    // Runtime caches (persisted to data.yml)
    private final Map<UUID, Long> playerGraceEndTimes = new HashMap<>();
    /**
     * Players whose personal grace has run out or was found expired. Their presence blocks a new
     * automatic personal grace; only grant and reset remove them.
     */
    private final Set<UUID> personalGraceCompleted = new HashSet<>();
    /**
     * Lives left per player. A missing entry counts as the player's maximum in
     * getExtraLivesRemaining.
     */
    private final Map<UUID, Integer> playerExtraLives = new HashMap<>();
    /**
     * The ISO date string of each player's last daily refill, compared against today in
     * checkExtraLivesDailyReset.
     */
    private final Map<UUID, String> extraLivesLastReset = new HashMap<>();
    /**
     * Time in ms of the last throttled notice per player. sendCooldownMessage shares it across all
     * notice kinds, so one notice silences the others for three seconds.
     */
    private final Map<UUID, Long> lastMessageTime = new HashMap<>();

    // Global flags loaded from grace.yml
    private final Map<String, Boolean> globalFlags = new HashMap<>();

    // Region selections (in memory)
    private final Map<UUID, Location[]> regionSelections = new HashMap<>();

    // Players whose flight the allow-flight flag took away (in memory), the only ones it gives back to
    private final Set<UUID> flightRevoked = new HashSet<>();

    // Per-world flag defaults from config.yml (worlds section)
    private final Map<String, Map<String, Boolean>> worldFlagDefaults = new HashMap<>();

    // Default config flag values for new regions / global
    private final Map<String, Boolean> defaultFlagValues = new HashMap<>();

    // Warning intervals
    private final Map<Long, String> warningIntervals = new LinkedHashMap<>();

    // Visualization
    private final Map<UUID, Set<String>> visualizedRegions = new HashMap<>();

    // GUI pagination
    private final Map<UUID, Integer> regionGuiPages = new HashMap<>();
    /**
     * The region each player last opened for flag editing. Clicks in the region flag panel edit
     * this region, so it must be stored before openRegionFlagPanel is shown.
     */
    private final Map<UUID, String> regionFlagEditing = new HashMap<>();

    // Messages
    private final Map<String, String> messages = new HashMap<>();

    // Sounds
    private Sound soundGraceStart;
    /**
     * All four sounds are parsed by parseSoundSafe, so an unknown name becomes a fixed fallback
     * sound rather than null.
     */
    private Sound soundGraceEnd;
    private Sound soundWarning;
    private Sound soundActionBlocked;
    /**
     * Volume and pitch apply to every sound played by playSound, whichever event triggered it.
     */
    private float soundVolume = 1.0F;
    private float soundPitch = 1.0F;

    // GUI panels
    private static final String ADMIN_GUI_TITLE = ChatColor.DARK_RED + "Grace Admin Panel";
    /**
     * onInventoryClick routes clicks by comparing the view title with these exact strings, colour
     * code included.
     */
    private static final String FLAG_GUI_TITLE = ChatColor.DARK_RED + "Grace Flag Panel";
    private static final String REGION_GUI_TITLE = ChatColor.DARK_RED + "Grace Region Management";
    private static final String REGION_FLAG_GUI_TITLE = ChatColor.DARK_RED + "Grace Region Flags";
    /**
     * Ten slots in a 45-slot panel, matched to FLAG_NAMES by index. flagIndexForSlot maps a
     * clicked slot back to a flag, so reordering either list changes which flag a slot toggles.
     */
    private static final int[] FLAG_PANEL_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};

    // Tools
    private final ItemStack woodenPickaxe = createTool(Material.WOODEN_PICKAXE, ChatColor.GREEN + "Grace Region Selector - Corner 1");
    /**
     * The corner tools are recognised by material plus this exact display name in isPluginTool,
     * and told apart with isSimilar in onPlayerInteract.
     */
    private final ItemStack woodenShovel = createTool(Material.WOODEN_SHOVEL, ChatColor.GREEN + "Grace Region Selector - Corner 2");

    // Canonical flag names
    public static final List<String> FLAG_NAMES = List.of(
            "allow-pvp", "allow-block-breaking", "allow-block-placing",
            "allow-mob-damage", "allow-mob-spawning", "allow-player-damage",
            "allow-commands", "allow-flight", "allow-item-drop", "allow-item-pickup"
    );

    /**
     * Built in registerEventsAndCommands and set as both executor and tab completer for the grace
     * command.
     */
    private CommandHandler commandHandler;
    /**
     * Stays null when PlaceholderAPI is missing; onDisable checks for that before unregistering.
     */
    private GracePlaceholderExpansion placeholderExpansion;

    // ========== LIFECYCLE ==========

    @Override
    public void onEnable() {
        // Save default config if not present
        saveDefaultConfig();

        // Load config.yml
        loadConfig();

        // Ensure grace.yml exists and load it
        loadGraceYml();
        // Must follow loadGraceYml, which sets graceYml, and loadConfig, whose default flag values
        // fill any flag missing from global-flags.
        loadGlobalFlags();

        // Data file (runtime state)
        loadDataYml();

        // Messages
        initializeMessages();

        // Runs after config, flags and messages are loaded, so the CommandHandler created inside
        // it starts with complete settings.
        registerEventsAndCommands();

        // Resumes timers and boss bars for worlds left active in data.yml. Worlds whose deadline
        // passed while the server was down are marked ended without messages or end automation.
        restoreWorldGraceState();

        // Auto-start runs only when no world came back active, so a restart in the middle of a
        // grace does not reset its clock.
        if (!anyWorldGraceActive() && config.getBoolean("auto-start", false)) {
            if (getConfiguredGraceWorlds().isEmpty()) {
                // Auto-start needs at least one loaded world with grace-enabled true under worlds
                // in config.yml.
                getLogger().warning("Auto-start is enabled but no loaded world has grace enabled.");
            } else {
                startGraceForAllConfigured();
            }
        }

        // PlaceholderAPI is optional; the expansion is created only when that plugin is loaded.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new GracePlaceholderExpansion(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI found! Placeholders registered.");
        } else {
            getLogger().info("PlaceholderAPI not found. Placeholders will not be available.");
        }

        // Three repeating tasks: personal grace expiry and action bars every 20 ticks, the
        // schedule check every 20 ticks, and particle outlines every 10 ticks.
        schedulePerPlayerGraceExpiryCheck();
        scheduleAutomationCheck();
        scheduleVisualizationTask();

        getLogger().info("GracePlugin has been enabled!");
    }

    @Override
    public void onDisable() {
        // Timers and bars are cancelled, but world states stay active. saveDataYml keeps their
        // deadlines so restoreWorldGraceState can resume them on the next enable.
        if (placeholderExpansion != null) placeholderExpansion.unregister();
        for (WorldGrace g : worldGraces.values()) {
            cancelTimerAndBossBar(g);
        }
        saveDataYml();
        getLogger().info("GracePlugin has been disabled!");
    }

    // ========== CONFIG LOADING ==========

    public void loadConfig() {
        // Reload config.yml from disk
        reloadConfig();
        // Also used for reloads. It only refreshes settings held in fields; grace.yml, data.yml
        // and messages have their own loaders, and initializeMessages must run after this because
        // it reads this.config.
        this.config = getConfig();

        // The duration values are seconds. A zero or negative value here is replaced later by
        // further fallbacks in startGracePeriod and startGraceForAllConfigured.
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120);
        perPlayerGraceEnabled = config.getBoolean("per-player-grace-enabled", false);
        perPlayerGraceDuration = config.getLong("per-player-grace-duration", 300);
        noDamageEverything = config.getBoolean("no-damage-everything", false);
        graceStartsFromJoin = config.getBoolean("grace-starts-from-join", false);
        extraLifeEnabled = config.getBoolean("extra-life-enabled", false);
        noHungerLoss = config.getBoolean("no-hunger-loss", false);
        actionBarCountdown = config.getBoolean("action-bar-countdown", false);
        // Clamped so a negative configured count behaves as zero lives.
        extraLives = Math.max(0, config.getInt("extra-lives", 1));
        extraLivesDailyReset = config.getBoolean("extra-lives-daily-reset", false);

        deathbanEnabled = config.getBoolean("deathban.enabled", true);
        deathbanReason = config.getString("deathban.banreason", "You have been eliminated!");
        // Clamped to zero or more, so a negative delay bans on the next tick instead of failing to
        // schedule.
        deathbanDelay = Math.max(0, config.getInt("deathban.ban-delay", 60));
        spectatorAfterDeath = config.getBoolean("deathban.spectator-after-death", true);
        // A negative ban time is clamped to zero, which means a ban with no expiry date.
        deathbanTime = Math.max(0, config.getLong("deathban.ban-time", 2629800));
        deathbanIP = config.getBoolean("deathban.ban-ip", false);
        deathbanIgnorePermission = config.getBoolean("deathban.ignore-permission", false);

        // getStringList gives an empty list for a missing key, so no commands run by default.
        onStartCommands = config.getStringList("automation.on-start-commands");
        onEndCommands = config.getStringList("automation.on-end-commands");
        onStartBroadcast = config.getString("automation.on-start-broadcast", "");
        onEndBroadcast = config.getString("automation.on-end-broadcast", "");
        scheduleEnabled = config.getBoolean("automation.schedule.enabled", false);
        scheduleStartTime = config.getString("automation.schedule.start-time", "");
        scheduleEndTime = config.getString("automation.schedule.end-time", "");

        regionVisualizationEnabled = config.getBoolean("region-visualization.enabled", true);
        // An unknown particle name is logged and replaced with FLAME.
        regionParticle = parseParticleSafe(config.getString("region-visualization.particle", "FLAME"));
        showSelectionOutline = config.getBoolean("region-visualization.show-selection", true);

        // Each loader below reads this.config, so they must run after it has been reassigned
        // above.
        loadDefaultFlags();
        loadSounds();
        loadWarningIntervals();
        loadWorldFlagDefaults();
    }

    private void loadDefaultFlags() {
        defaultFlagValues.clear();
        for (String flag : FLAG_NAMES) {
            // Every canonical flag gets an entry, defaulting to true when default-flags leaves it
            // out.
            boolean defaultValue = config.getBoolean("default-flags." + flag, true);
            defaultFlagValues.put(flag, defaultValue);
        }
    }

    private void loadSounds() {
        // Each name is upper-cased before lookup, so lower-case sound names in config also
        // resolve.
        soundGraceStart = parseSoundSafe(config.getString("sounds.grace-start", "ENTITY_PLAYER_LEVELUP"));
        soundGraceEnd = parseSoundSafe(config.getString("sounds.grace-end", "ENTITY_ENDER_DRAGON_GROWL"));
        soundWarning = parseSoundSafe(config.getString("sounds.warning", "BLOCK_NOTE_BLOCK_PLING"));
        soundActionBlocked = parseSoundSafe(config.getString("sounds.action-blocked", "ENTITY_VILLAGER_NO"));
        // Stored as float because Player.playSound takes float volume and pitch.
        soundVolume = (float) config.getDouble("sounds.volume", 1.0);
        soundPitch = (float) config.getDouble("sounds.pitch", 1.0);
    }

    private void loadWarningIntervals() {
        warningIntervals.clear();
        // Keys under warning-intervals are seconds before the end, and values are message
        // templates containing %time%.
        ConfigurationSection section = config.getConfigurationSection("warning-intervals");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    // Keys must be whole seconds such as "60". Anything else is logged and
                    // skipped.
                    long seconds = Long.parseLong(key);
                    // Configured messages are colour-translated here; the timer translates again
                    // when sending, which has no further effect on text already translated.
                    String message = ChatColor.translateAlternateColorCodes('&',
                            section.getString(key, "&eGrace ends in %time%!"));
                    warningIntervals.put(seconds, message);
                } catch (NumberFormatException e) {
                    getLogger().warning("Invalid warning interval: " + key);
                }
            }
        }
        // This fallback set is used when the section is missing or every key was invalid. These
        // keep their '&' codes, which the timer translates when it sends them.
        if (warningIntervals.isEmpty()) {
            warningIntervals.put(600L, "&6Grace ends in %time%!");
            warningIntervals.put(300L, "&eGrace ends in %time%!");
            warningIntervals.put(60L, "&cGrace ends in %time%!");
            warningIntervals.put(30L, "&4Grace ends in %time%!");
            warningIntervals.put(10L, "&4&lGrace ends in %time%!");
        }
    }

    private void loadWorldFlagDefaults() {
        worldFlagDefaults.clear();
        ConfigurationSection worldsSection = config.getConfigurationSection("worlds");
        if (worldsSection != null) {
            for (String worldName : worldsSection.getKeys(false)) {
                // Worlds without a flags subsection get no entry, so isFlagEnabled falls through
                // to the global flags for them.
                ConfigurationSection flagsSection = config.getConfigurationSection("worlds." + worldName + ".flags");
                if (flagsSection != null) {
                    Map<String, Boolean> worldFlags = new HashMap<>();
                    for (String flag : flagsSection.getKeys(false)) {
                        // Flag and world keys are lowercased, so lookups in isFlagEnabled and
                        // getWorldFlagDefault work whatever case config uses.
                        worldFlags.put(flag.toLowerCase(), flagsSection.getBoolean(flag));
                    }
                    worldFlagDefaults.put(worldName.toLowerCase(), worldFlags);
                }
            }
        }
    }

    /**
     * Every message key is given a value here. msg falls back to returning the key text itself
     * only for keys this method does not define.
     */
    public void initializeMessages() {
        // Cleared first so a reload drops values from a previous config before filling them again.
        messages.clear();

        putMessage("grace-end-title", "&4Grace Period Ended!");
        putMessage("grace-end-subtitle", "&ePVP is now enabled!");
        putMessage("grace-end-message", "&cGrace period has ended! PVP is now enabled.");
        putMessage("grace-stopped-title", "&4Grace Stopped!");
        putMessage("grace-stopped-subtitle", "&ePVP is now enabled!");
        putMessage("grace-stopped", "&cGrace period has been stopped!");

        putMessage("pvp-disabled", "&cPVP is disabled!");
        putMessage("pvp-disabled-grace", "&cPVP is disabled during grace period!");
        putMessage("mob-damage-disabled", "&cMob damage is disabled here.");
        putMessage("block-break-disabled", "&cBlock breaking is disabled here.");
        putMessage("block-place-disabled", "&cBlock placing is disabled here.");
        putMessage("item-drop-disabled", "&cYou cannot drop items here.");
        putMessage("item-pickup-disabled", "&cYou cannot pick up items here.");
        putMessage("command-blocked", "&cYou cannot use that command here.");
        putMessage("no-permission", "&cYou don't have permission to use this command!");

        putMessage("grace-started", "&aGrace period started for %time%!");
        putMessage("grace-active-already", "&cGrace period is already active!");
        putMessage("grace-not-active", "&cGrace period is not currently active!");
        putMessage("config-reloaded", "&aGrace plugin config reloaded!");

        putMessage("grace-paused-broadcast", "&6Grace period has been paused!");
        putMessage("grace-paused-confirm", "&aGrace period paused successfully.");
        putMessage("grace-already-paused", "&cGrace period is already paused!");
        putMessage("grace-resumed-broadcast", "&6Grace period has been resumed!");
        putMessage("grace-resumed-confirm", "&aGrace period resumed successfully.");
        putMessage("grace-not-paused", "&cGrace period is not paused!");

        putMessage("grace-extended-broadcast", "&6Grace period extended by %time%!");
        putMessage("grace-extended-confirm", "&aGrace period extended! New remaining time: %time%");
        putMessage("grace-reduced-broadcast", "&6Grace period reduced by %time%!");
        putMessage("grace-reduced-confirm", "&aGrace period reduced! New remaining time: %time%");
        putMessage("grace-reduced-ended", "&eGrace period ended due to reduction.");

        putMessage("duration-invalid", "&cInvalid duration! Please enter a number in seconds.");
        putMessage("time-invalid", "&cInvalid time! Please enter a number in seconds.");
        putMessage("time-positive", "&cTime must be a positive number!");
        putMessage("world-not-found", "&cWorld '%world%' not found!");

        putMessage("personal-grace-start", "&6Personal grace period started! Time: %time%");
        putMessage("personal-grace-end", "&cYOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!");
        putMessage("personal-grace-end-title", "&4Personal Grace Ended!");
        putMessage("personal-grace-end-subtitle", "&6PVP is now enabled for you!");
        putMessage("personal-grace-join-active", "&6Personal grace period is active! Time remaining: %time%");
        putMessage("personal-grace-actionbar", "&6Personal Grace: %time%");
        putMessage("grace-join-active", "&6Grace period is active! Time remaining: %time%");

        putMessage("grant-usage", "&cUsage: /grace grant <player> [seconds]");
        putMessage("grant-success", "&aGranted %player% personal grace for %time%!");
        putMessage("personal-grace-granted", "&aYou have been granted personal grace for %time%!");
        putMessage("check-usage", "&cUsage: /grace check <player>");
        putMessage("check-result", "&e%player%'s personal grace: %status%");
        putMessage("check-none", "&e%player% has no personal grace data.");
        putMessage("reset-usage", "&cUsage: /grace reset <player>");
        putMessage("reset-success", "&aReset %player%'s personal grace data.");
        putMessage("player-not-found", "&cPlayer '%player%' was not found!");
        putMessage("deathban-broadcast", "&c%player% was deathbanned: %reason%");
        putMessage("extra-life-used", "&6You used your extra life! Be more careful next time!");
        putMessage("extra-life-used-broadcast", "&e%player% used their extra life during the grace period!");
        putMessage("extra-life-lives-left", "&aYou have %lives% extra live(s) remaining.");

        // Region messages
        putMessage("region-created", "&aRegion '%region%' created successfully!");
        putMessage("region-created-hint", "&eAll flags are enabled by default. Use /grace setflag to modify.");
        putMessage("region-deleted", "&aRegion '%region%' has been deleted.");
        putMessage("region-exists", "&cA region with that name already exists!");
        putMessage("region-not-found", "&cRegion '%region%' does not exist!");
        putMessage("region-invalid-name", "&cInvalid region name! Use only letters, numbers, dashes, and underscores.");
        putMessage("region-no-selection", "&cYou must select two corners first using the tools.");
        putMessage("region-tools-hint", "&eUse /grace tools to get the selection tools.");
        putMessage("region-corner-different-world", "&cBoth corners must be in the same world!");
        putMessage("region-selected-corner1", "&aSelected corner 1 at %location%");
        putMessage("region-selected-corner2", "&aSelected corner 2 at %location%");
        putMessage("region-flag-set", "&aFlag '%flag%' for region '%region%' set to %value%.");
        putMessage("region-visualize-on", "&aShowing outline for region '%region%'.");
        putMessage("region-visualize-off", "&eStopped showing outline for region '%region%'.");
        putMessage("region-visualize-disabled", "&cRegion visualization is disabled in the config.");
        putMessage("region-list-empty", "&eNo regions have been created yet.");

        putMessage("global-flag-set", "&aGlobal flag '%flag%' set to %value%.");
        putMessage("tools-given", "&aYou have been given the Grace region selection tools.");
        putMessage("tools-corner1-hint", "&eRight-click with the pickaxe to select corner 1.");
        putMessage("tools-corner2-hint", "&eRight-click with the shovel to select corner 2.");
        putMessage("unknown-command", "&cUnknown command. Use /grace help for assistance.");
    }

    /**
     * Reads messages.<key> from config.yml, falls back to the built-in text, and colour-translates
     * '&' codes before storing the result.
     */
    private void putMessage(String key, String defaultValue) {
        // config.yml has messages: so read config.getString("messages."+key)
        messages.put(key, ChatColor.translateAlternateColorCodes('&',
                config.getString("messages." + key, defaultValue)));
    }

    public String msg(String key) {
        // An unknown key is returned as is, so a misspelt key shows up in chat instead of raising
        // an error.
        return messages.getOrDefault(key, key);
    }

    public String msg(String key, String... replacements) {
        String m = messages.getOrDefault(key, key);
        if (replacements != null) {
            // Replacements come in placeholder and value pairs, and an odd trailing element is
            // ignored. For example msg("grant-success", "%player%", "PlayerOne", "%time%", "30
            // second(s)") fills both placeholders.
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                // Pairs are applied in order to the growing string, so a value that contains a
                // later placeholder is itself replaced.
                m = m.replace(replacements[i], replacements[i + 1]);
            }
        }
        return m;
    }

    // ========== FILES MANAGEMENT ==========

    public void loadGraceYml() {
        graceYmlFile = new File(getDataFolder(), "grace.yml");
        // Copies the bundled grace.yml on the first run only; the false argument keeps an existing
        // file from being overwritten.
        if (!graceYmlFile.exists()) {
            saveResource("grace.yml", false);
        }
        graceYml = YamlConfiguration.loadConfiguration(graceYmlFile);
    }

    public void loadGlobalFlags() {
        globalFlags.clear();
        // Keys are lowercased so lookups in isGlobalFlagEnabled, which also lowercases, match
        // however the file spells them.
        if (graceYml.contains("global-flags")) {
            ConfigurationSection section = graceYml.getConfigurationSection("global-flags");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    globalFlags.put(key.toLowerCase(), section.getBoolean(key));
                }
            }
        }
        // Flags missing from grace.yml are filled from default-flags, so after this runs
        // globalFlags holds every canonical flag.
        for (String flag : FLAG_NAMES) {
            if (!globalFlags.containsKey(flag.toLowerCase())) {
                globalFlags.put(flag.toLowerCase(), defaultFlagValues.getOrDefault(flag, true));
            }
        }
    }

    /**
     * Writes the whole in-memory grace.yml to disk. A failure is logged and not thrown, so callers
     * carry on with unsaved changes in memory.
     */
    public void saveGraceYml() {
        try {
            graceYml.save(graceYmlFile);
        } catch (IOException e) {
            getLogger().severe("Could not save grace.yml!");
            e.printStackTrace();
        }
    }

    private void loadDataYml() {
        dataYmlFile = new File(getDataFolder(), "data.yml");
        // Captured before loading, so migration runs only when data.yml did not yet exist.
        boolean fresh = !dataYmlFile.exists();
        // loadConfiguration gives an empty configuration for a missing file, so on a first run
        // every section read below is null.
        dataYml = YamlConfiguration.loadConfiguration(dataYmlFile);

        // world grace states
        worldGraces.clear();
        ConfigurationSection ws = dataYml.getConfigurationSection("worlds");
        if (ws != null) {
            // Keys are taken as written in data.yml. saveDataYml writes them from worldName, so
            // they round-trip unchanged.
            for (String name : ws.getKeys(false)) {
                WorldGrace g = new WorldGrace(name);
                g.active = dataYml.getBoolean("worlds." + name + ".active", false);
                g.endTime = dataYml.getLong("worlds." + name + ".end-time", 0);
                // A missing duration falls back to graceDurationSeconds.
                g.durationSeconds = dataYml.getLong("worlds." + name + ".duration", graceDurationSeconds);
                g.paused = dataYml.getBoolean("worlds." + name + ".paused", false);
                g.pausedTime = dataYml.getLong("worlds." + name + ".paused-time", 0);
                worldGraces.put(name, g);
            }
        }

        // player grace
        playerGraceEndTimes.clear();
        ConfigurationSection pg = dataYml.getConfigurationSection("player-grace");
        if (pg != null) {
            for (String uuidString : pg.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    long endTime = pg.getLong(uuidString);
                    // Deadlines already past when loading go straight into personalGraceCompleted.
                    // Those players get no new automatic grace and no end message.
                    if (endTime > System.currentTimeMillis()) {
                        playerGraceEndTimes.put(uuid, endTime);
                    } else {
                        personalGraceCompleted.add(uuid);
                    }
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid UUID in data.yml player-grace: " + uuidString);
                }
            }
        }

        // player grace completed
        ConfigurationSection pc = dataYml.getConfigurationSection("player-grace-completed");
        if (pc != null) {
            for (String uuidString : pc.getKeys(false)) {
                try {
                    personalGraceCompleted.add(UUID.fromString(uuidString));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid UUID in data.yml player-grace-completed: " + uuidString);
                }
            }
        }

        // extra lives
        playerExtraLives.clear();
        ConfigurationSection el = dataYml.getConfigurationSection("extra-lives");
        if (el != null) {
            for (String uuidString : el.getKeys(false)) {
                try {
                    playerExtraLives.put(UUID.fromString(uuidString), el.getInt(uuidString));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid UUID in data.yml extra-lives: " + uuidString);
                }
            }
        }

        // The reset dates are loaded as plain strings and compared as text with
        // LocalDate.now().toString() later.
        extraLivesLastReset.clear();
        ConfigurationSection elr = dataYml.getConfigurationSection("extra-lives-reset");
        if (elr != null) {
            for (String uuidString : elr.getKeys(false)) {
                try {
                    extraLivesLastReset.put(UUID.fromString(uuidString), elr.getString(uuidString));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid UUID in data.yml extra-lives-reset: " + uuidString);
                }
            }
        }

        // Migration runs only for a fresh data.yml, so older runtime keys in config.yml are read
        // at most once.
        if (fresh) migrateRuntimeDataFromConfig();
    }

    /**
     * Reads runtime keys kept in config.yml into the in-memory maps and writes data.yml once if
     * any section was found. The config.yml keys themselves are left in place.
     */
    private void migrateRuntimeDataFromConfig() {
        boolean migrated = false;
        if (config.contains("player-grace-data")) {
            ConfigurationSection section = config.getConfigurationSection("player-grace-data");
            if (section != null) {
                for (String uuidString : section.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        long endTime = section.getLong(uuidString);
                        if (endTime > System.currentTimeMillis()) {
                            playerGraceEndTimes.put(uuid, endTime);
                        } else {
                            personalGraceCompleted.add(uuid);
                        }
                    } catch (IllegalArgumentException e) {
                        // ignore invalid
                    }
                }
                migrated = true;
            }
        }

        if (config.contains("player-grace-completed")) {
            ConfigurationSection section = config.getConfigurationSection("player-grace-completed");
            if (section != null) {
                for (String uuidString : section.getKeys(false)) {
                    try {
                        personalGraceCompleted.add(UUID.fromString(uuidString));
                    } catch (IllegalArgumentException e) {
                        // ignore invalid
                    }
                }
                migrated = true;
            }
        }

        if (config.contains("extra-life-data")) {
            ConfigurationSection section = config.getConfigurationSection("extra-life-data");
            if (section != null) {
                for (String uuidString : section.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        boolean used = section.getBoolean(uuidString);
                        // This section holds a used flag per player: unused becomes the full
                        // configured count and used becomes zero. For example, extra-lives 2 with
                        // false gives 2 lives.
                        playerExtraLives.put(uuid, used ? 0 : Math.max(0, extraLives));
                    } catch (IllegalArgumentException e) {
                        // ignore invalid
                    }
                }
                migrated = true;
            }
        }

        if (migrated) {
            getLogger().info("Migrated runtime data from config.yml to data.yml.");
            saveDataYml();
        }
    }

    /**
     * Each section is set to null first, so entries removed from the maps also leave the file. The
     * whole file is then written on the calling thread.
     */
    public void saveDataYml() {
        // Write world grace states
        dataYml.set("worlds", null); // clear first
        for (WorldGrace g : worldGraces.values()) {
            String base = "worlds." + g.worldName;
            dataYml.set(base + ".active", g.active);
            // Inactive worlds store end-time 0, whatever value endTime holds in memory.
            dataYml.set(base + ".end-time", g.active ? g.endTime : 0L);
            dataYml.set(base + ".duration", g.durationSeconds);
            dataYml.set(base + ".paused", g.paused);
            dataYml.set(base + ".paused-time", g.pausedTime);
        }

        // player grace
        dataYml.set("player-grace", null);
        for (Map.Entry<UUID, Long> entry : playerGraceEndTimes.entrySet()) {
            dataYml.set("player-grace." + entry.getKey().toString(), entry.getValue());
        }

        // player grace completed
        dataYml.set("player-grace-completed", null);
        for (UUID uuid : personalGraceCompleted) {
            dataYml.set("player-grace-completed." + uuid.toString(), true);
        }

        // extra lives
        dataYml.set("extra-lives", null);
        for (Map.Entry<UUID, Integer> entry : playerExtraLives.entrySet()) {
            dataYml.set("extra-lives." + entry.getKey().toString(), entry.getValue());
        }
        dataYml.set("extra-lives-reset", null);
        for (Map.Entry<UUID, String> entry : extraLivesLastReset.entrySet()) {
            dataYml.set("extra-lives-reset." + entry.getKey().toString(), entry.getValue());
        }

        try {
            dataYml.save(dataYmlFile);
        } catch (IOException e) {
            getLogger().severe("Could not save data.yml!");
            e.printStackTrace();
        }
    }

    // ========== WORLD GRACE STATE ==========

    private void restoreWorldGraceState() {
        // Only entries loaded as active are touched; inactive ones keep their stored values.
        for (WorldGrace g : worldGraces.values()) {
            if (!g.active) continue;

            // A paused grace does not expire while the server is down, because its remainder is
            // frozen in pausedTime.
            if (!g.paused && g.endTime <= System.currentTimeMillis()) {
                g.active = false;
                g.endTime = 0;
                g.paused = false;
                g.pausedTime = 0;
                // Saves once for each world found expired, so data.yml no longer marks it active.
                saveDataYml();
                continue;
            }

            // Seeds previousTimeLeft from the restored deadline before the timer starts, so the
            // first tick compares against a value just above the remainder.
            refreshWarningState(g);
            startGraceTimer(g);
            createBossBar(g);
        }
    }

    /**
     * Keys are lowercased with Locale.ROOT, as in the lookups by isGraceActive and the event
     * handlers. Asking for a world that never had grace creates an inactive entry, which
     * saveDataYml then writes.
     */
    private WorldGrace getOrCreateWorldGrace(String worldName) {
        return worldGraces.computeIfAbsent(worldName.toLowerCase(Locale.ROOT), WorldGrace::new);
    }

    public List<World> getConfiguredGraceWorlds() {
        List<World> result = new ArrayList<>();
        ConfigurationSection ws = config.getConfigurationSection("worlds");
        if (ws != null) {
            for (String name : ws.getKeys(false)) {
                // Only worlds listed under worlds in config.yml, with grace-enabled true and
                // currently loaded, are returned. Names are passed to Bukkit.getWorld as written.
                if (isGraceEnabledForWorld(name)) {
                    World w = Bukkit.getWorld(name);
                    if (w != null) result.add(w);
                }
            }
        }
        return result;
    }

    public List<World> getGraceEnabledWorlds() {
        List<World> result = getConfiguredGraceWorlds();
        // If none configured, default to first loaded world
        if (result.isEmpty() && !Bukkit.getWorlds().isEmpty()) {
            // Falls back to the first world Bukkit has loaded when none is configured; the
            // configured list itself is never padded this way.
            result.add(Bukkit.getWorlds().get(0));
        }
        return result;
    }

    public List<World> getActiveGraceWorlds() {
        List<World> result = new ArrayList<>();
        for (WorldGrace g : worldGraces.values()) {
            // Worlds whose running grace has an unloaded world are left out, since Bukkit.getWorld
            // returns null for them.
            if (isWorldGraceOperational(g)) {
                World w = Bukkit.getWorld(g.worldName);
                if (w != null) result.add(w);
            }
        }
        return result;
    }

    private boolean isWorldGraceOperational(WorldGrace g) {
        // A paused grace counts as running whatever its stale endTime says. An unpaused one counts
        // only until its deadline, which covers the gap before the timer's next tick ends it.
        return g.active && (g.paused || g.endTime > System.currentTimeMillis());
    }

    public boolean anyWorldGraceActive() { return !getActiveGraceWorlds().isEmpty(); }

    // ========== GRACE ENGINE ==========

    public void startGracePeriod(CommandSender sender, World world, long durationSeconds) {
        // Zero or negative requests fall back to the configured default, and then to 300 seconds
        // if that is not positive either.
        if (durationSeconds <= 0) durationSeconds = graceDurationSeconds;
        if (durationSeconds <= 0) durationSeconds = 300;

        // Restarting an already active world overwrites its state; startGraceTimer and
        // createBossBar replace the old timer and bar.
        WorldGrace g = getOrCreateWorldGrace(world.getName());
        g.active = true;
        g.durationSeconds = durationSeconds;
        // For example, 300 seconds started at time t ms ends at t + 300000.
        g.endTime = System.currentTimeMillis() + durationSeconds * 1000L;
        g.paused = false;
        g.pausedTime = 0;
        g.previousTimeLeft = 0;
        // Clearing the sent set lets every warning threshold fire again in this run.
        g.warningsSent.clear();

        // Must come before startGraceTimer, whose first tick compares the remainder against
        // previousTimeLeft.
        refreshWarningState(g);
        startGraceTimer(g);
        createBossBar(g);

        String formattedTime = formatTime(durationSeconds);
        String broadcastMessage = msg("grace-started", "%time%", formattedTime);
        // The start message goes only to players currently in that world; runStartAutomation may
        // also broadcast server-wide.
        for (Player player : world.getPlayers()) {
            player.sendMessage(broadcastMessage);
        }

        playSoundToWorld(world, soundGraceStart);
        runStartAutomation(world.getName());
        // Saved last, so data.yml records the new deadline even though automation commands ran
        // first.
        saveDataYml();
    }

    public void startGraceForAllConfigured() {
        for (World w : getConfiguredGraceWorlds()) {
            long duration = getGraceDurationForWorld(w.getName());
            // Fallback order is the world's configured duration, then auto-start-duration-seconds,
            // then grace-duration-seconds, then 300.
            if (duration <= 0) duration = autoStartDurationSeconds;
            if (duration <= 0) duration = graceDurationSeconds;
            if (duration <= 0) duration = 300;
            // Worlds already running grace are skipped, so their clocks are not reset.
            if (!isGraceActive(w)) {
                startGracePeriod(Bukkit.getConsoleSender(), w, duration);
            }
        }
    }

    public void stopGracePeriod(World world) {
        WorldGrace g = getOrCreateWorldGrace(world.getName());
        // Stopping an inactive world does nothing: no messages, no sound and no end automation.
        if (!g.active) return;

        g.active = false;
        g.endTime = 0;
        g.paused = false;
        g.pausedTime = 0;

        // The bar is removed for everyone and dropped, so a later start builds a new one.
        cancelTimerAndBossBar(g);

        for (Player player : world.getPlayers()) {
            // Shows the "stopped" title and message; a natural end through endGracePeriod shows
            // the "ended" texts instead.
            player.sendTitle(msg("grace-stopped-title"), msg("grace-stopped-subtitle"), 10, 70, 20);
            player.sendMessage(msg("grace-stopped"));
        }
        playSoundToWorld(world, soundGraceEnd);
        // End automation runs for a manual stop as well as for a timer end.
        runEndAutomation(world.getName());
        saveDataYml();
    }

    public void extendGracePeriod(World world, long additionalSeconds) {
        WorldGrace g = getOrCreateWorldGrace(world.getName());
        if (!g.active) return;
        // Adds the time to whichever of pausedTime or endTime is live at the moment.
        if (g.paused) {
            g.pausedTime += (additionalSeconds * 1000L);
        } else {
            g.endTime += (additionalSeconds * 1000L);
        }
        // durationSeconds grows by the same amount, so the boss bar fraction stays in proportion,
        // e.g. 150 of 300 left plus 60 becomes 210 of 360.
        g.durationSeconds += additionalSeconds;
        refreshWarningState(g);
        saveDataYml();
    }

    public boolean reduceGracePeriod(World world, long reduceSeconds) {
        WorldGrace g = getOrCreateWorldGrace(world.getName());
        if (!g.active) return false;

        // Example: with 120 s left, reducing by 30 leaves 90 s, while reducing by 150 gives -30 s,
        // so grace ends at once with the normal end messages and automation.
        long currentRemainingMs = g.paused ? g.pausedTime : (g.endTime - System.currentTimeMillis());
        long newRemainingMs = currentRemainingMs - (reduceSeconds * 1000L);
        if (newRemainingMs <= 0) {
            endGracePeriod(g);
            return true;
        } else {
            if (g.paused) {
                g.pausedTime = newRemainingMs;
            } else {
                g.endTime = System.currentTimeMillis() + newRemainingMs;
            }
            // Kept at 1 or more so the boss bar's division by durationSeconds does not use zero.
            g.durationSeconds = Math.max(1, g.durationSeconds - reduceSeconds);
            refreshWarningState(g);
            saveDataYml();
            // Returns false when grace continues, so the caller can tell a shortened grace from an
            // ended one.
            return false;
        }
    }

    public boolean pauseGrace(World world) {
        WorldGrace g = getOrCreateWorldGrace(world.getName());
        // Returns false for a world that is inactive or already paused, leaving its state
        // unchanged.
        if (!g.active || g.paused) return false;
        g.paused = true;
        // Remainder in ms; a deadline 45000 ms away stores 45000.
        g.pausedTime = g.endTime - System.currentTimeMillis();
        // The timer is cancelled, so the bar stays visible but its progress stops moving until
        // resume.
        if (g.timer != null) { g.timer.cancel(); g.timer = null; }
        // The title switches to the paused label at once instead of waiting for a tick.
        if (g.bossBar != null) g.bossBar.setTitle(getBossBarTitle(g));
        saveDataYml();
        return true;
    }

    public boolean resumeGrace(World world) {
        WorldGrace g = getOrCreateWorldGrace(world.getName());
        if (!g.active || !g.paused) return false;
        g.paused = false;
        // The new deadline is now plus the frozen remainder, so time spent paused is not counted.
        g.endTime = System.currentTimeMillis() + g.pausedTime;
        g.pausedTime = 0;
        refreshWarningState(g);
        // A fresh timer is started, while the existing boss bar is reused.
        startGraceTimer(g);
        saveDataYml();
        return true;
    }

    public boolean isGraceActive(World world) {
        WorldGrace g = worldGraces.get(world.getName().toLowerCase(Locale.ROOT));
        // Unlike isGraceActiveForWorld, this does not ask whether config still enables grace for
        // the world.
        return g != null && isWorldGraceOperational(g);
    }

    public boolean isGracePaused(World world) {
        WorldGrace g = worldGraces.get(world.getName().toLowerCase(Locale.ROOT));
        return g != null && g.paused;
    }

    public long getGraceEndTime(World world) {
        WorldGrace g = worldGraces.get(world.getName().toLowerCase(Locale.ROOT));
        // Returns the raw field, which is stale while paused and 0 after an end or stop.
        return g == null ? 0 : g.endTime;
    }

    public long getGraceRemaining(World world) {
        WorldGrace g = worldGraces.get(world.getName().toLowerCase(Locale.ROOT));
        if (g == null || !g.active) return 0;
        // Whole seconds, truncated toward zero; 1999 ms left reports 1.
        if (g.paused) return Math.max(0, g.pausedTime / 1000);
        return Math.max(0, (g.endTime - System.currentTimeMillis()) / 1000);
    }

    // Aggregate helpers across all worlds
    public boolean isGraceActive() { return anyWorldGraceActive(); }
    /**
     * True when at least one active world is paused, e.g. so the admin panel can offer Resume
     * instead of Pause.
     */
    public boolean isGracePaused() {
        for (WorldGrace g : worldGraces.values()) {
            if (g.active && g.paused) return true;
        }
        return false;
    }
    /**
     * Latest endTime across active worlds. A paused world contributes now plus the time it holds,
     * so its remainder stands still.
     */
    public long getGraceEndTime() {
        // Stays 0 when no world is active.
        long max = 0;
        for (WorldGrace g : worldGraces.values()) {
            if (g.active) max = Math.max(max, g.paused ? System.currentTimeMillis() + g.pausedTime : g.endTime);
        }
        return max;
    }

    // Timer & bossbar
    public void startGraceTimer(WorldGrace g) {
        // Cancelling any existing task first means calling this twice leaves a single task
        // ticking.
        if (g.timer != null) { g.timer.cancel(); g.timer = null; }
        g.timer = new BukkitRunnable() {
            @Override
            public void run() {
                // A paused grace normally has no timer; this covers a tick that runs after the
                // flag flips.
                if (g.paused) return;

                // Whole seconds, truncated, so 900 ms left gives 0 and ends grace on this tick.
                long timeLeft = (g.endTime - System.currentTimeMillis()) / 1000;
                if (timeLeft <= 0) { endGracePeriod(g); this.cancel(); return; }

                for (Map.Entry<Long, String> entry : warningIntervals.entrySet()) {
                    long warningTime = entry.getKey();
                    // A warning fires on the tick where the countdown crosses its threshold from
                    // above. With threshold 60, a previous tick of 61 and 60 now, it is sent and
                    // recorded, and later ticks skip it because it is in warningsSent.
                    if (g.previousTimeLeft > warningTime && timeLeft <= warningTime && !g.warningsSent.contains(warningTime)) {
                        String message = ChatColor.translateAlternateColorCodes('&', entry.getValue().replace("%time%", formatTime(timeLeft)));
                        World world = Bukkit.getWorld(g.worldName);
                        if (world != null) {
                            for (Player player : world.getPlayers()) player.sendMessage(message);
                            playSoundToWorld(world, soundWarning);
                        } else Bukkit.broadcastMessage(message);
                        g.warningsSent.add(warningTime);
                    }
                }

                // Updated after the warning checks, because those need the value from the previous
                // tick.
                g.previousTimeLeft = timeLeft;

                if (g.bossBar != null) {
                    // Progress is time left over the full duration, clamped to 0 to 1; 150 of 300
                    // gives 0.5.
                    g.bossBar.setProgress(Math.max(0.0, Math.min(1.0, timeLeft / (double) g.durationSeconds)));
                    g.bossBar.setTitle(getBossBarTitle(g));
                }
            }
        };
        // Starts at once, then repeats every 20 ticks, about once a second.
        g.timer.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Sets previousTimeLeft one above the current whole-second remainder, so the next tick treats
     * only thresholds at about that remainder as newly crossed. It also drops every threshold
     * above the remainder from warningsSent.
     */
    public void refreshWarningState(WorldGrace g) {
        long remaining = Math.max(0, (g.endTime - System.currentTimeMillis()) / 1000);
        g.previousTimeLeft = remaining + 1;
        g.warningsSent.removeIf(warningTime -> warningTime > remaining);
    }

    /**
     * Reached when the timer finds no time left or a reduction overshoots. State is cleared before
     * messaging, so isGraceActive is already false when the end automation commands run.
     */
    private void endGracePeriod(WorldGrace g) {
        World world = Bukkit.getWorld(g.worldName);

        g.active = false;
        g.endTime = 0;
        g.paused = false;
        g.pausedTime = 0;

        // Cancels the timer that may be calling this method and removes the bar from all its
        // viewers.
        cancelTimerAndBossBar(g);

        // Titles and sound go only to players in a loaded world, but end automation runs in any
        // case.
        if (world != null) {
            for (Player player : world.getPlayers()) {
                player.sendTitle(msg("grace-end-title"), msg("grace-end-subtitle"), 10, 70, 20);
                player.sendMessage(msg("grace-end-message"));
            }
            playSoundToWorld(world, soundGraceEnd);
        }

        // Runs even when the world is unloaded, with the stored name put in for %world%.
        runEndAutomation(g.worldName);
        saveDataYml();
    }

    public void cancelTimerAndBossBar(WorldGrace g) {
        if (g.timer != null) { g.timer.cancel(); g.timer = null; }
        // Both references are nulled, so later calls and null checks elsewhere treat this grace as
        // having no timer or bar.
        if (g.bossBar != null) { g.bossBar.removeAll(); g.bossBar = null; }
    }

    // BossBar
    private void createBossBar(WorldGrace g) {
        // Any old bar is cleared of players first, so nobody keeps a stale bar after a restart.
        if (g.bossBar != null) { g.bossBar.removeAll(); g.bossBar = null; }
        // Per-world colour and style override bossbar.color and bossbar.style; invalid names fall
        // back to RED and SOLID.
        BarColor color = parseBarColor(getBossBarColor(g.worldName));
        BarStyle style = parseBarStyle(getBossBarStyle(g.worldName));
        g.bossBar = Bukkit.createBossBar(getBossBarTitle(g), color, style);
        World world = Bukkit.getWorld(g.worldName);
        if (world != null) {
            // Only players already in the world are added here; later arrivals are added in
            // onPlayerJoin and onPlayerChangedWorld.
            for (Player player : world.getPlayers()) {
                g.bossBar.addPlayer(player);
            }
        }
        // Starts full; the timer's first tick sets the real fraction.
        g.bossBar.setProgress(1.0);
    }

    private String getBossBarTitle(WorldGrace g) {
        // In per-player mode the world bar shows a fixed label instead of a countdown, since
        // personal time left differs by player.
        if (perPlayerGraceEnabled || graceStartsFromJoin) return ChatColor.RED + "Per-Player Grace Active";
        if (g.paused) return ChatColor.YELLOW + "Grace Period Paused";
        long timeLeft = (g.endTime - System.currentTimeMillis()) / 1000;
        // Covers a grace whose deadline has just passed but whose timer has not yet ended it.
        if (!g.active || timeLeft <= 0) return ChatColor.RED + "Grace Period Active";
        return ChatColor.RED + "Grace Period Ends In: " + formatTime(timeLeft);
    }

    private String getBossBarColor(String worldName) {
        // The per-world key is read first, falling back to the global bossbar.color, then to RED.
        return config.getString("worlds." + worldName + ".bossbar-color", config.getString("bossbar.color", "RED"));
    }

    private String getBossBarStyle(String worldName) {
        return config.getString("worlds." + worldName + ".bossbar-style", config.getString("bossbar.style", "SOLID"));
    }

    private BarColor parseBarColor(String name) {
        try { return BarColor.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { getLogger().warning("Invalid boss bar color: " + name + ", using RED."); return BarColor.RED; }
    }

    private BarStyle parseBarStyle(String name) {
        try { return BarStyle.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { getLogger().warning("Invalid boss bar style: " + name + ", using SOLID."); return BarStyle.SOLID; }
    }

    // ========== WORLD CONFIGURATION (config.yml worlds section) ==========

    public boolean isGraceEnabledForWorld(String worldName) {
        // The path uses the world name as given, so the key under worlds must match that name's
        // case.
        return config.getBoolean("worlds." + worldName + ".grace-enabled", false);
    }

    public long getGraceDurationForWorld(String worldName) {
        // A world without its own duration uses grace-duration-seconds.
        return config.getLong("worlds." + worldName + ".duration", graceDurationSeconds);
    }

    public boolean isGraceActiveForWorld(World world) {
        WorldGrace g = worldGraces.get(world.getName().toLowerCase(Locale.ROOT));
        if (g == null || !g.active) return false;
        // An unpaused grace past its deadline counts as over even before the timer has ended it.
        if (!g.paused && System.currentTimeMillis() > g.endTime) return false;
        // Grace must also still be enabled for the world in config, so turning it off there and
        // reloading lifts protection from a running timer without stopping it.
        return isGraceEnabledForWorld(world.getName());
    }

    public boolean isGraceActiveForPlayer(Player player) {
        // In per-player mode only personal grace counts, whatever the world timers are doing.
        if (perPlayerGraceEnabled || graceStartsFromJoin) return isPlayerGraceActive(player);
        return isGraceActiveForWorld(player.getWorld());
    }

    // ========== PLAYER GRACE ==========

    public void startPerPlayerGrace(Player player) {
        UUID playerId = player.getUniqueId();
        // Gives personal grace at most once: nothing happens if a deadline exists or grace was
        // already completed.
        if (playerGraceEndTimes.containsKey(playerId) || personalGraceCompleted.contains(playerId)) return;
        long endTime = System.currentTimeMillis() + perPlayerGraceDuration * 1000L;
        playerGraceEndTimes.put(playerId, endTime);
        saveDataYml();
    }

    public long getPlayerGraceRemaining(Player player) {
        return getPlayerGraceRemaining(player.getUniqueId());
    }

    public long getPlayerGraceRemaining(UUID playerId) {
        Long endTime = playerGraceEndTimes.get(playerId);
        if (endTime == null) return 0;
        // Gives 0 for players without a deadline, and whole seconds truncated toward zero
        // otherwise.
        return Math.max(0, (endTime - System.currentTimeMillis()) / 1000);
    }

    public boolean isPlayerGraceActive(Player player) {
        // True only while at least one whole second remains, so the last fraction of a second
        // already counts as expired.
        return getPlayerGraceRemaining(player) > 0;
    }

    public boolean isPersonalGraceCompleted(UUID playerId) {
        return personalGraceCompleted.contains(playerId);
    }

    public void grantPersonalGrace(UUID playerId, long seconds) {
        // Overrides any current deadline and clears completed status. For example, 0 seconds with
        // a per-player duration of 300 grants five minutes.
        if (seconds <= 0) seconds = perPlayerGraceDuration;
        if (seconds <= 0) seconds = 300;
        playerGraceEndTimes.put(playerId, System.currentTimeMillis() + seconds * 1000L);
        personalGraceCompleted.remove(playerId);
        saveDataYml();

        Player player = Bukkit.getPlayer(playerId);
        // The confirmation goes to the player only if they are online; the grant itself applies
        // either way.
        if (player != null && player.isOnline()) {
            player.sendMessage(msg("personal-grace-granted", "%time%", formatTime(seconds)));
        }
    }

    public void resetPersonalGrace(UUID playerId) {
        // Removing both entries makes the player eligible for an automatic personal grace on their
        // next join.
        playerGraceEndTimes.remove(playerId);
        personalGraceCompleted.remove(playerId);
        saveDataYml();
    }

    // ========== EXTRA LIVES ==========

    public int getMaxExtraLives(Player player) {
        // Checks grace.extralives.10 down to grace.extralives.2, so the highest one held wins;
        // with none, the config count applies. grace.extralives.1 is not checked.
        for (int i = 10; i >= 2; i--) {
            if (player.hasPermission("grace.extralives." + i)) return i;
        }
        return Math.max(0, extraLives);
    }

    public int getExtraLivesRemaining(Player player) {
        // A player with no stored count is treated as having their full maximum, without storing
        // it.
        return playerExtraLives.getOrDefault(player.getUniqueId(), getMaxExtraLives(player));
    }

    public void setExtraLivesRemaining(Player player, int lives) {
        // Negative values are clamped to zero. The caller is responsible for saving data.yml.
        playerExtraLives.put(player.getUniqueId(), Math.max(0, lives));
    }

    private void checkExtraLivesDailyReset(Player player) {
        if (!extraLivesDailyReset) return;
        // ISO yyyy-MM-dd in the server's default time zone. Any mismatch, including having no
        // stored date, refills the lives.
        String today = LocalDate.now().toString();
        String last = extraLivesLastReset.get(player.getUniqueId());
        if (!today.equals(last)) {
            playerExtraLives.put(player.getUniqueId(), getMaxExtraLives(player));
            extraLivesLastReset.put(player.getUniqueId(), today);
            // Saves as soon as a refill happens, so the reset date survives a restart on the same
            // day.
            saveDataYml();
        }
    }

    // ========== PER-WORLD DEATHBAN OVERRIDES (config.yml under worlds.<world>.deathban.*) ============

    private String deathbanPath(Player player) {
        // Uses the player's current world name as written, so per-world deathban keys must match
        // that case.
        return "worlds." + player.getWorld().getName() + ".deathban";
    }

    private boolean isDeathbanEnabledFor(Player player) {
        String path = deathbanPath(player);
        // A presence check is needed here because a missing key and false would otherwise look the
        // same; the other getters pass the global value as the default instead.
        return config.contains(path + ".enabled") ? config.getBoolean(path + ".enabled") : deathbanEnabled;
    }

    private String getDeathbanReasonFor(Player player) {
        String path = deathbanPath(player);
        return config.getString(path + ".banreason", deathbanReason);
    }

    private int getDeathbanDelayFor(Player player) {
        String path = deathbanPath(player);
        return Math.max(0, config.getInt(path + ".ban-delay", deathbanDelay));
    }

    private boolean getSpectatorAfterDeathFor(Player player) {
        String path = deathbanPath(player);
        return config.getBoolean(path + ".spectator-after-death", spectatorAfterDeath);
    }

    private long getDeathbanTimeFor(Player player) {
        String path = deathbanPath(player);
        return Math.max(0, config.getLong(path + ".ban-time", deathbanTime));
    }

    private boolean getDeathbanIPFor(Player player) {
        String path = deathbanPath(player);
        return config.getBoolean(path + ".ban-ip", deathbanIP);
    }

    private boolean getDeathbanIgnorePermissionFor(Player player) {
        String path = deathbanPath(player);
        return config.getBoolean(path + ".ignore-permission", deathbanIgnorePermission);
    }

    // ========== FLAGS & REGIONS (grace.yml) ==========

    public boolean isGlobalFlagEnabled(String flag) {
        // Falls back to default-flags and then to true. After loadGlobalFlags runs, every
        // canonical flag is already in globalFlags.
        return globalFlags.getOrDefault(flag.toLowerCase(Locale.ROOT), defaultFlagValues.getOrDefault(flag.toLowerCase(Locale.ROOT), true));
    }

    public boolean getWorldFlagDefault(String worldName, String flag) {
        // Returns only the configured per-world value or the global default, without looking at
        // regions or grace.yml global flags.
        Map<String, Boolean> worldFlags = worldFlagDefaults.get(worldName.toLowerCase(Locale.ROOT));
        if (worldFlags != null && worldFlags.containsKey(flag.toLowerCase(Locale.ROOT))) {
            return worldFlags.get(flag.toLowerCase(Locale.ROOT));
        }
        return defaultFlagValues.getOrDefault(flag.toLowerCase(Locale.ROOT), true);
    }

    /**
     * Scans regions in grace.yml key order and returns the first region containing the block that
     * sets this flag. A containing region without the flag is skipped, so an overlapping later
     * region can still decide.
     */
    public Optional<Boolean> getRegionFlagValue(Location loc, String flag) {
        if (graceYml == null || !graceYml.contains("regions")) return Optional.empty();
        ConfigurationSection regions = graceYml.getConfigurationSection("regions");
        if (regions == null) return Optional.empty();

        for (String regionName : regions.getKeys(false)) {
            String basePath = "regions." + regionName;
            String worldName = graceYml.getString(basePath + ".world");
            // The world name is compared with case, so a region stored under a differently cased
            // name never matches.
            if (worldName == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) continue;

            int minX = graceYml.getInt(basePath + ".min.x");
            int minY = graceYml.getInt(basePath + ".min.y");
            int minZ = graceYml.getInt(basePath + ".min.z");
            int maxX = graceYml.getInt(basePath + ".max.x");
            int maxY = graceYml.getInt(basePath + ".max.y");
            int maxZ = graceYml.getInt(basePath + ".max.z");

            // Bounds are inclusive block coordinates that assume min is no greater than max on
            // each axis. With min x 0 and max x 10, block 10 is inside and 11 is outside.
            if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX &&
                loc.getBlockY() >= minY && loc.getBlockY() <= maxY &&
                loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ) {
                String flagPath = basePath + ".flags." + flag.toLowerCase(Locale.ROOT);
                if (graceYml.contains(flagPath)) return Optional.of(graceYml.getBoolean(flagPath));
            }
        }
        return Optional.empty();
    }

    /**
     * Precedence is the first region that sets the flag, then the world's flags section in
     * config.yml, then the global flag.
     */
    private boolean isFlagEnabled(Location loc, String flag) {
        Optional<Boolean> regionFlag = getRegionFlagValue(loc, flag);
        if (regionFlag.isPresent()) return regionFlag.get();
        if (loc.getWorld() != null) {
            Map<String, Boolean> worldFlags = worldFlagDefaults.get(loc.getWorld().getName().toLowerCase(Locale.ROOT));
            if (worldFlags != null && worldFlags.containsKey(flag.toLowerCase(Locale.ROOT))) {
                return worldFlags.get(flag.toLowerCase(Locale.ROOT));
            }
        }
        return isGlobalFlagEnabled(flag);
    }

    /**
     * Returns the first region by key order whose box contains the player, whether or not it sets
     * any flag, or "none".
     */
    public String getPlayerCurrentRegion(Player player) {
        Location loc = player.getLocation();
        if (graceYml == null || !graceYml.contains("regions")) return "none";
        ConfigurationSection regions = graceYml.getConfigurationSection("regions");
        if (regions == null) return "none";

        for (String regionName : regions.getKeys(false)) {
            String basePath = "regions." + regionName;
            String worldName = graceYml.getString(basePath + ".world");
            if (worldName == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) continue;

            int minX = graceYml.getInt(basePath + ".min.x");
            int minY = graceYml.getInt(basePath + ".min.y");
            int minZ = graceYml.getInt(basePath + ".min.z");
            int maxX = graceYml.getInt(basePath + ".max.x");
            int maxY = graceYml.getInt(basePath + ".max.y");
            int maxZ = graceYml.getInt(basePath + ".max.z");

            if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX &&
                loc.getBlockY() >= minY && loc.getBlockY() <= maxY &&
                loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ) {
                return regionName;
            }
        }
        return "none";
    }

    public List<String> getRegionNames() {
        List<String> regions = new ArrayList<>();
        if (graceYml != null && graceYml.contains("regions")) {
            ConfigurationSection section = graceYml.getConfigurationSection("regions");
            // Key order of the regions section, which the region GUI uses for paging and slot
            // indexes.
            if (section != null) regions.addAll(section.getKeys(false));
        }
        return regions;
    }

    // ========== BYPASS ==========
    private boolean hasBypass(Player player) {
        // Lets a player skip every protection check here except the deathban, extra lives and tool
        // use.
        return player.hasPermission("grace.bypass");
    }

    // ========== AUTOMATION ==========

    private void runStartAutomation(String worldName) {
        for (String command : onStartCommands) {
            // Commands run as the console, with %world% replaced, before the start broadcast goes
            // out.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%world%", worldName));
        }
        if (onStartBroadcast != null && !onStartBroadcast.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', onStartBroadcast.replace("%world%", worldName)));
        }
    }

    private void runEndAutomation(String worldName) {
        for (String command : onEndCommands) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%world%", worldName));
        }
        if (onEndBroadcast != null && !onEndBroadcast.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', onEndBroadcast.replace("%world%", worldName)));
        }
    }

    private void scheduleAutomationCheck() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!scheduleEnabled) return;
                // Local server time, such as "21:05"; it must equal the configured string exactly,
                // leading zero included.
                String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
                // A start needs no world active at all, and then starts every configured world.
                if (now.equals(scheduleStartTime) && !anyWorldGraceActive()) {
                    startGraceForAllConfigured();
                }
                if (now.equals(scheduleEndTime) && anyWorldGraceActive()) {
                    // Stops every world with running grace, including ones started by hand.
                    for (World world : getActiveGraceWorlds()) stopGracePeriod(world);
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    private void schedulePerPlayerGraceExpiryCheck() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Daily lives are refilled here for online players as the date changes, not only
                // on join.
                if (extraLifeEnabled && extraLivesDailyReset) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        checkExtraLivesDailyReset(player);
                    }
                }

                // Iterator.remove drops expired entries without a ConcurrentModificationException;
                // data.yml is saved once per expired player.
                Iterator<Map.Entry<UUID, Long>> iterator = playerGraceEndTimes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, Long> entry = iterator.next();
                    UUID playerId = entry.getKey();
                    long endTime = entry.getValue();

                    // Offline players are moved to completed without notice and get no end message
                    // later.
                    if (System.currentTimeMillis() > endTime) {
                        Player player = Bukkit.getPlayer(playerId);
                        if (player != null && player.isOnline()) {
                            player.sendTitle(msg("personal-grace-end-title"), msg("personal-grace-end-subtitle"), 10, 70, 20);
                            player.sendMessage(msg("personal-grace-end"));
                            playSound(player, soundGraceEnd);
                        }
                        personalGraceCompleted.add(playerId);
                        iterator.remove();
                        saveDataYml();
                    }
                }

                // The countdown uses mm:ss from formatTimeShort and is shown only while a player
                // has time left.
                if (actionBarCountdown && (perPlayerGraceEnabled || graceStartsFromJoin)) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        long remaining = getPlayerGraceRemaining(player);
                        if (remaining > 0) {
                            String text = msg("personal-grace-actionbar", "%time%", formatTimeShort(remaining));
                            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    // ========== REGION VISUALIZATION ==========

    public boolean isRegionVisualizationEnabled() { return regionVisualizationEnabled; }

    public boolean toggleRegionVisualization(Player player, String regionName) {
        // The set is created on first use and never removed, and the return value is the new
        // on/off state.
        Set<String> set = visualizedRegions.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
        if (set.contains(regionName)) {
            set.remove(regionName);
            return false;
        } else {
            set.add(regionName);
            return true;
        }
    }

    private void scheduleVisualizationTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Read every run, so turning visualization off in config and reloading stops
                // outlines without restarting the task.
                if (!regionVisualizationEnabled) return;
                Particle particle = regionParticle;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    Location[] corners = regionSelections.get(player.getUniqueId());
                    // Outlines are spawned into the world, so every nearby player sees them, not
                    // only the selecting player.
                    if (showSelectionOutline && corners != null && corners[0] != null && corners[1] != null
                            && corners[0].getWorld() != null && corners[1].getWorld() != null) {
                        drawBox(corners[0], corners[1], particle);
                    }
                    Set<String> visualized = visualizedRegions.get(player.getUniqueId());
                    if (visualized != null) {
                        // A region name left in the set after the region is deleted is ignored by
                        // drawRegionBox.
                        for (String region : visualized) drawRegionBox(region, particle);
                    }
                }
            }
        }.runTaskTimer(this, 0L, 10L);
    }

    private void drawRegionBox(String regionName, Particle particle) {
        // Rebuilds the corners from grace.yml on every call, so flag and bound edits show up on
        // the next run.
        if (graceYml == null || !graceYml.contains("regions." + regionName)) return;
        String basePath = "regions." + regionName;
        String worldName = graceYml.getString(basePath + ".world");
        if (worldName == null) return;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        Location min = new Location(world,
                graceYml.getInt(basePath + ".min.x"),
                graceYml.getInt(basePath + ".min.y"),
                graceYml.getInt(basePath + ".min.z"));
        Location max = new Location(world,
                graceYml.getInt(basePath + ".max.x"),
                graceYml.getInt(basePath + ".max.y"),
                graceYml.getInt(basePath + ".max.z"));
        drawBox(min, max, particle);
    }

    /**
     * Draws the 12 edges of the box around two block corners; the corners may be given in either
     * order.
     */
    private void drawBox(Location l1, Location l2, Particle particle) {
        World world = l1.getWorld();
        if (world == null || l2.getWorld() == null || !l1.getWorld().equals(l2.getWorld())) return;

        double minX = Math.min(l1.getX(), l2.getX());
        double minY = Math.min(l1.getY(), l2.getY());
        double minZ = Math.min(l1.getZ(), l2.getZ());
        // One is added to each upper bound so the outline encloses whole blocks; corners at x 0
        // and x 2 draw from 0 to 3.
        double maxX = Math.max(l1.getX(), l2.getX()) + 1;
        double maxY = Math.max(l1.getY(), l2.getY()) + 1;
        double maxZ = Math.max(l1.getZ(), l2.getZ()) + 1;

        // Total length of the 12 edges. Spacing grows past one block once that exceeds 300,
        // keeping large boxes near 300 points; a 100 by 10 by 100 box gives 840 and a spacing of
        // 2.8.
        double totalLength = 4 * ((maxX - minX) + (maxY - minY) + (maxZ - minZ));
        double spacing = Math.max(1.0, totalLength / 300.0);

        // The four lines below trace the bottom ring.
        spawnParticleLine(world, particle, minX, minY, minZ, maxX, minY, minZ, spacing);
        spawnParticleLine(world, particle, maxX, minY, minZ, maxX, minY, maxZ, spacing);
        spawnParticleLine(world, particle, maxX, minY, maxZ, minX, minY, maxZ, spacing);
        spawnParticleLine(world, particle, minX, minY, maxZ, minX, minY, minZ, spacing);

        // The four lines below trace the top ring.
        spawnParticleLine(world, particle, minX, maxY, minZ, maxX, maxY, minZ, spacing);
        spawnParticleLine(world, particle, maxX, maxY, minZ, maxX, maxY, maxZ, spacing);
        spawnParticleLine(world, particle, maxX, maxY, maxZ, minX, maxY, maxZ, spacing);
        spawnParticleLine(world, particle, minX, maxY, maxZ, minX, maxY, minZ, spacing);

        // The four lines below are the vertical edges joining the two rings.
        spawnParticleLine(world, particle, minX, minY, minZ, minX, maxY, minZ, spacing);
        spawnParticleLine(world, particle, maxX, minY, minZ, maxX, maxY, minZ, spacing);
        spawnParticleLine(world, particle, maxX, minY, maxZ, maxX, maxY, maxZ, spacing);
        spawnParticleLine(world, particle, minX, minY, maxZ, minX, maxY, maxZ, spacing);
    }

    private void spawnParticleLine(World world, Particle particle, double x1, double y1, double z1,
                                   double x2, double y2, double z2, double spacing) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Spawns steps + 1 points with both ends included; a zero-length line still gets two
        // points at the same place.
        int steps = Math.max(1, (int) Math.ceil(distance / spacing));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // Count 1 with zero offset and speed, so each point is a single still particle.
            world.spawnParticle(particle, x1 + dx * t, y1 + dy * t, z1 + dz * t, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // ========== EVENT LISTENERS ==========

    // Entity Damage by Entity
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only living victims matter, so damage to item frames, boats and similar entities is
        // never cancelled here.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Entity damagerEntity = event.getDamager();
        Entity damagedEntity = event.getEntity();

        // Resolve projectile shooter
        if (damagerEntity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            // Projectiles count as their shooter. Block shooters such as dispensers are not
            // entities, so the projectile stays the damager and the player checks below do not
            // apply.
            damagerEntity = shooter;
        }

        // No-damage-everything (config)
        if (noDamageEverything && damagedEntity instanceof Player player) {
            // With no-damage-everything on, a victim under grace takes no entity damage, whoever
            // hits them.
            if (isGraceActiveForPlayer(player) && !hasBypass(player)) {
                event.setCancelled(true);
                return;
            }
        }

        // PvP (region -> world -> global flags at victim's location)
        if (damagerEntity instanceof Player damager && damagedEntity instanceof Player damaged) {
            // The flag is read at the victim's location, so an attacker outside a no-PvP region
            // still cannot hit a victim inside it.
            boolean pvpAllowed = isFlagEnabled(damaged.getLocation(), "allow-pvp");
            if (!pvpAllowed) {
                // Either player holding grace.bypass lets the hit through.
                if (!hasBypass(damager) && !hasBypass(damaged)) {
                    event.setCancelled(true);
                    sendCooldownMessage(damager, msg("pvp-disabled"), true);
                }
                // When PvP is blocked by flag, the grace checks below are skipped, and a bypass
                // hit is not checked against grace either.
                return;
            }

            // Grace enforcement (per-player or per-world)
            if (perPlayerGraceEnabled || graceStartsFromJoin) {
                // Either player still in personal grace protects both directions, so a protected
                // player cannot attack either.
                boolean damagerHasGrace = isPlayerGraceActive(damager);
                boolean damagedHasGrace = isPlayerGraceActive(damaged);
                if ((damagerHasGrace || damagedHasGrace) && !hasBypass(damager) && !hasBypass(damaged)) {
                    event.setCancelled(true);
                    sendCooldownMessage(damager, msg("pvp-disabled-grace"), true);
                }
            } else {
                // Uses the victim's world, so world grace there decides even if the attacker
                // stands in another world's timer.
                if (isGraceActiveForWorld(damaged.getWorld()) && !hasBypass(damager) && !hasBypass(damaged)) {
                    event.setCancelled(true);
                    sendCooldownMessage(damager, msg("pvp-disabled-grace"), true);
                }
            }
            return;
        }

        // Player-vs-mob (region -> world -> global flags)
        if (damagerEntity instanceof Player damager && !(damagedEntity instanceof Player)) {
            // Only player attacks on non-player targets are covered here, read where the target
            // stands; mobs hurting players are left to onEntityDamage.
            boolean mobDamageAllowed = isFlagEnabled(damagedEntity.getLocation(), "allow-mob-damage");
            if (!mobDamageAllowed && !hasBypass(damager)) {
                event.setCancelled(true);
                sendCooldownMessage(damager, msg("mob-damage-disabled"), true);
            }
        }
    }

    // Entity Damage (player-received)
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Bukkit also passes EntityDamageByEntityEvent to handlers of its parent type, so
        // player-versus-player hits that survive the handler above reach this one too; cancelled
        // events skip it.
        if (!(event.getEntity() instanceof Player player)) return;
        if (hasBypass(player)) return;

        // Covers fall, fire, drowning and every other cause while grace applies to the player.
        if (noDamageEverything && isGraceActiveForPlayer(player)) {
            event.setCancelled(true);
            return;
        }

        // In per-player mode a player in personal grace takes no damage of any kind, even with
        // no-damage-everything off.
        if ((perPlayerGraceEnabled || graceStartsFromJoin) && isPlayerGraceActive(player)) {
            event.setCancelled(true);
            return;
        }

        // Last of all, allow-player-damage at the player's location can block every damage cause.
        boolean playerDamageAllowed = isFlagEnabled(event.getEntity().getLocation(), "allow-player-damage");
        if (!playerDamageAllowed) event.setCancelled(true);
    }

    // Mob Spawning
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Plugin-spawned creatures, reason CUSTOM, are never blocked, so other plugins can still
        // place mobs in protected areas.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) return;
        boolean mobSpawningAllowed = isFlagEnabled(event.getLocation(), "allow-mob-spawning");
        if (!mobSpawningAllowed) event.setCancelled(true);
    }

    // Block Break
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (hasBypass(event.getPlayer())) return;
        // The flag is read at the broken block's location, not where the player stands.
        boolean allowed = isFlagEnabled(event.getBlock().getLocation(), "allow-block-breaking");
        if (!allowed) {
            event.setCancelled(true);
            sendCooldownMessage(event.getPlayer(), msg("block-break-disabled"), true);
        }
    }

    // Block Place
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (hasBypass(event.getPlayer())) return;
        // The flag is read at the placed block's location.
        boolean allowed = isFlagEnabled(event.getBlock().getLocation(), "allow-block-placing");
        if (!allowed) {
            event.setCancelled(true);
            sendCooldownMessage(event.getPlayer(), msg("block-place-disabled"), true);
        }
    }

    // Item Drop
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (hasBypass(event.getPlayer())) return;
        // Drops are judged at the player's location.
        boolean allowed = isFlagEnabled(event.getPlayer().getLocation(), "allow-item-drop");
        if (!allowed) {
            event.setCancelled(true);
            sendCooldownMessage(event.getPlayer(), msg("item-drop-disabled"), true);
        }
    }

    // Item Pickup
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (hasBypass(player)) return;
        // Pickups are judged where the player stands, and only players are affected; mobs picking
        // up items are ignored.
        boolean allowed = isFlagEnabled(event.getEntity().getLocation(), "allow-item-pickup");
        if (!allowed) event.setCancelled(true);
    }

    // Command use block
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        // Reduced to the lowercase label without slash, arguments or namespace, so "/Minecraft:TP
        // x" becomes "tp".
        String command = normalizeCommand(event.getMessage());
        if (command.isEmpty()) return;

        // Commands are filtered only where allow-commands is false, and then only those listed in
        // blocked-commands; everything else still runs.
        boolean commandsAllowed = isFlagEnabled(player.getLocation(), "allow-commands");
        if (commandsAllowed) return;

        if (isCommandBlocked(command)) {
            event.setCancelled(true);
            // Sent without the three-second cooldown, so every blocked attempt gets a reply.
            player.sendMessage(msg("command-blocked"));
            playSound(player, soundActionBlocked);
        }
    }

    // Hunger Loss
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!noHungerLoss || !(event.getEntity() instanceof Player player)) return;
        if (hasBypass(player)) return;
        // Only decreases are cancelled; going from 18 to 17 is blocked, while eating from 17 to 20
        // goes through.
        if (isGraceActiveForPlayer(player) && event.getFoodLevel() < player.getFoodLevel()) event.setCancelled(true);
    }

    // Player join
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Flight permission is checked at the join location, so a player who logs in inside a
        // no-flight area loses it at once.
        handleFlight(player, player.getLocation());

        // An expired deadline is moved to completed silently, before the per-player start below
        // can look at it.
        if (playerGraceEndTimes.containsKey(playerId) && playerGraceEndTimes.get(playerId) <= System.currentTimeMillis()) {
            playerGraceEndTimes.remove(playerId);
            personalGraceCompleted.add(playerId);
        }

        if (extraLifeEnabled) {
            // New players get their maximum lives stored right away; the daily reset may then
            // refill them.
            if (!playerExtraLives.containsKey(playerId)) playerExtraLives.put(playerId, getMaxExtraLives(player));
            checkExtraLivesDailyReset(player);
        }

        // The player gets an automatic personal grace only once, on the first join where no
        // deadline or completion is recorded.
        if ((perPlayerGraceEnabled || graceStartsFromJoin) && !playerGraceEndTimes.containsKey(playerId) && !personalGraceCompleted.contains(playerId)) {
            startPerPlayerGrace(player);
            player.sendMessage(msg("personal-grace-start", "%time%", formatTime(perPlayerGraceDuration)));
        }

        WorldGrace g = worldGraces.get(player.getWorld().getName().toLowerCase(Locale.ROOT));
        // Joining players are added to the bar of their current world only, and only while that
        // world's grace is active.
        if (g != null && g.active && g.bossBar != null) g.bossBar.addPlayer(player);

        if (!perPlayerGraceEnabled && !graceStartsFromJoin && isGraceActiveForWorld(player.getWorld())) {
            // Uses the raw endTime, so for a paused world the remainder is stale or negative and
            // no message is sent.
            long remaining = (getGraceEndTime(player.getWorld()) - System.currentTimeMillis()) / 1000;
            if (remaining > 0) player.sendMessage(msg("grace-join-active", "%time%", formatTime(remaining)));
        }

        if (perPlayerGraceEnabled || graceStartsFromJoin) {
            long playerGraceRemaining = getPlayerGraceRemaining(player);
            // Also reminds returning players of time left from an earlier session.
            if (playerGraceRemaining > 0) {
                player.sendMessage(msg("personal-grace-join-active", "%time%", formatTime(playerGraceRemaining)));
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        WorldGrace g = worldGraces.get(player.getWorld().getName().toLowerCase(Locale.ROOT));
        // Keeps the shared bar from holding a player who has left.
        if (g != null && g.bossBar != null) g.bossBar.removePlayer(player);
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        WorldGrace oldG = worldGraces.get(event.getFrom().getName().toLowerCase(Locale.ROOT));
        // The bar of the world left is dropped before the new world's bar is added, so a player
        // sees at most one grace bar.
        if (oldG != null && oldG.bossBar != null) oldG.bossBar.removePlayer(player);

        WorldGrace newG = worldGraces.get(player.getWorld().getName().toLowerCase(Locale.ROOT));
        if (newG != null && newG.active && newG.bossBar != null) newG.bossBar.addPlayer(player);

        // Flight is checked again in the new world, since each world can have its own flag
        // default.
        handleFlight(player, player.getLocation());
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Skips moves within the same block, such as head turns, so the flag lookup, which scans
        // every region, runs only when the block position changes.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
        // The player still stands at getFrom() while the move is handled, so the flag is read
        // where they arrive.
        handleFlight(event.getPlayer(), event.getTo());
    }

    // Deathban
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();

        // Evaluated once at death, before any life is spent. In per-world mode it also requires
        // the world to be grace-enabled in config.
        boolean playerHasGrace = isGraceActiveForPlayer(player);

        // Extra life override
        if (extraLifeEnabled && playerHasGrace) {
            int livesRemaining = getExtraLivesRemaining(player);
            if (livesRemaining > 0) {
                setExtraLivesRemaining(player, livesRemaining - 1);
                // Saved before the respawn task runs, so the spent life survives a crash in
                // between.
                saveDataYml();

                // Nothing is announced and nothing is lost: inventory and levels are kept, and
                // drops and dropped experience are emptied.
                event.setDeathMessage(null);
                event.setKeepInventory(true);
                event.getDrops().clear();
                event.setKeepLevel(true);
                event.setDroppedExp(0);

                // One tick later the player is forced through respawn and restored to full health,
                // food and saturation; a player who left in that tick is skipped.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (player.isOnline()) {
                            player.spigot().respawn();
                            player.setHealth(player.getMaxHealth());
                            player.setFoodLevel(20);
                            player.setSaturation(20);
                            player.sendMessage(msg("extra-life-used"));
                            // The lives-left notice appears only while at least one life remains.
                            int remainingAfter = getExtraLivesRemaining(player);
                            if (remainingAfter > 0) {
                                player.sendMessage(msg("extra-life-lives-left", "%lives%", String.valueOf(remainingAfter)));
                            }
                        }
                    }
                }.runTaskLater(this, 1L);

                // Everyone but the dying player is told that a life was used.
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    if (!onlinePlayer.equals(player)) {
                        onlinePlayer.sendMessage(msg("extra-life-used-broadcast", "%player%", player.getName()));
                    }
                }
                // Returning here means a death saved by an extra life never reaches the deathban
                // code below.
                return;
            }
        }

        // Deathban during grace period
        if (playerHasGrace) {
            // Deaths outside grace never lead to a ban here; inside grace the per-world enabled
            // setting is checked first.
            if (!isDeathbanEnabledFor(player)) return;
            if (getDeathbanIgnorePermissionFor(player) && player.hasPermission("grace.deathban.ignore")) return;

            String reason = getDeathbanReasonFor(player);
            int delay = getDeathbanDelayFor(player);
            boolean spectator = getSpectatorAfterDeathFor(player);
            long banTime = getDeathbanTimeFor(player);
            boolean banIP = getDeathbanIPFor(player);
            String playerName = player.getName();
            // The name and address are captured now, since the player may be offline when the
            // delayed task runs.
            String playerIP = (player.getAddress() != null) ? player.getAddress().getAddress().getHostAddress() : null;

            // Runs after the per-world delay in seconds times 20 ticks; a delay of 0 runs on the
            // next tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Date unbanDate = null;
                    // For example, a ban time of 3600 sets the unban date to now plus 3600000 ms.
                    if (banTime > 0) unbanDate = new Date(System.currentTimeMillis() + banTime * 1000L);

                    if (banIP && playerIP != null) {
                        Bukkit.getBanList(BanList.Type.IP).addBan(playerIP, reason, unbanDate, null);
                    }
                    // The name ban is always added; the IP ban is added only when configured and
                    // an address was known.
                    Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, reason, unbanDate, null);

                    Player onlinePlayer = Bukkit.getPlayer(playerId);
                    if (onlinePlayer != null && onlinePlayer.isOnline()) {
                        // In spectator mode the kick comes 100 ticks later, about five seconds at
                        // the normal tick rate.
                        if (spectator) {
                            onlinePlayer.setGameMode(GameMode.SPECTATOR);
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    if (onlinePlayer.isOnline()) onlinePlayer.kickPlayer(reason);
                                }
                            }.runTaskLater(GracePlugin.this, 100L);
                        } else {
                            onlinePlayer.kickPlayer(reason);
                        }
                    }

                    // Broadcast to the whole server once the ban is in place.
                    Bukkit.broadcastMessage(msg("deathban-broadcast", "%player%", playerName, "%reason%", reason));
                }
            }.runTaskLater(this, delay * 20L);
        }
    }

    // Region selection tools
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Without grace.tools, the tools behave like ordinary items.
        if (!player.hasPermission("grace.tools")) return;
        ItemStack item = event.getItem();
        if (item == null || !isPluginTool(item)) return;

        // Matching the action name reacts only to RIGHT_CLICK_BLOCK; clicks on air and left clicks
        // are ignored.
        if (event.getAction().toString().contains("RIGHT_CLICK_BLOCK") && event.getClickedBlock() != null) {
            Location clickedLoc = event.getClickedBlock().getLocation();
            UUID uuid = player.getUniqueId();
            // The two-slot array is created on first use and then updated in place, so each tool
            // sets its own corner and keeps the other.
            Location[] corners = regionSelections.getOrDefault(uuid, new Location[2]);
            if (item.isSimilar(woodenPickaxe)) {
                corners[0] = clickedLoc;
                player.sendMessage(msg("region-selected-corner1", "%location%", formatLocation(clickedLoc)));
            } else if (item.isSimilar(woodenShovel)) {
                corners[1] = clickedLoc;
                player.sendMessage(msg("region-selected-corner2", "%location%", formatLocation(clickedLoc)));
            }
            regionSelections.put(uuid, corners);
            // Cancelling stops the tool's normal block use, such as a shovel turning grass into a
            // path.
            event.setCancelled(true);
        }
    }

    // GUI interaction
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        if (!ADMIN_GUI_TITLE.equals(title)
                && !FLAG_GUI_TITLE.equals(title)
                && !REGION_GUI_TITLE.equals(title)
                && !REGION_FLAG_GUI_TITLE.equals(title)) {
            return;
        }

        // Every click in these panels is cancelled, including clicks in the player's own
        // inventory, so no items can be moved in or out.
        event.setCancelled(true);
        // Only clicks in the top panel trigger actions; clicks in the player's inventory are
        // simply ignored.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        if (ADMIN_GUI_TITLE.equals(title)) {
            // Slot numbers, not item names, decide what each click does in the handlers below.
            handleAdminPanelClick(player, event.getSlot());
        } else if (FLAG_GUI_TITLE.equals(title)) {
            handleFlagPanelClick(player, event.getSlot());
        } else if (REGION_GUI_TITLE.equals(title)) {
            handleRegionPanelClick(player, event.getSlot(), event.isShiftClick(), event.isRightClick());
        } else {
            handleRegionFlagPanelClick(player, event.getSlot());
        }
    }

    // ========== GUI Panels ==========

    public void openAdminPanel(Player player) {
        // The buttons act through commands run as the player by performCommand, just like typing
        // /grace start and the rest.
        Inventory inventory = Bukkit.createInventory(null, 45, ADMIN_GUI_TITLE);

        inventory.setItem(10, createMenuItem(Material.LIME_CONCRETE, ChatColor.GREEN + "Start Grace",
                ChatColor.GRAY + "Start grace using configured settings."));
        // The label reflects whether any active world is paused, matching the command chosen in
        // handleAdminPanelClick.
        inventory.setItem(11, createMenuItem(Material.CLOCK, ChatColor.YELLOW + (isGracePaused() ? "Resume Grace" : "Pause Grace"),
                ChatColor.GRAY + "Toggle the current grace timer."));
        inventory.setItem(12, createMenuItem(Material.RED_CONCRETE, ChatColor.RED + "Stop Grace",
                ChatColor.GRAY + "Force grace to end immediately."));
        inventory.setItem(13, createMenuItem(Material.LIME_DYE, ChatColor.GREEN + "Extend +60s",
                ChatColor.GRAY + "Add 60 seconds to active grace."));
        inventory.setItem(14, createMenuItem(Material.ORANGE_DYE, ChatColor.GOLD + "Reduce -60s",
                ChatColor.GRAY + "Remove 60 seconds from active grace."));
        inventory.setItem(15, createMenuItem(Material.COMPARATOR, ChatColor.AQUA + "Global Flag Panel",
                ChatColor.GRAY + "Open global protection flag toggles."));
        inventory.setItem(16, createMenuItem(Material.BOOK, ChatColor.BLUE + "Reload Settings",
                ChatColor.GRAY + "Reload current configuration files."));
        inventory.setItem(23, createMenuItem(Material.MAP, ChatColor.GREEN + "Region Management",
                ChatColor.GRAY + "View, edit, teleport to, and delete regions."));

        List<String> statusLore = new ArrayList<>();
        statusLore.add(ChatColor.GRAY + "Active Worlds: " + (anyWorldGraceActive() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        for (WorldGrace g : worldGraces.values()) {
            if (!g.active) continue;
            // Paused worlds show their frozen remainder; running ones show time to their deadline.
            long remaining = g.paused ? Math.max(0, g.pausedTime / 1000) : Math.max(0, (g.endTime - System.currentTimeMillis()) / 1000);
            String line = ChatColor.GRAY + "- " + ChatColor.WHITE + g.worldName + ChatColor.GRAY + ": " + ChatColor.WHITE + formatTime(remaining);
            if (g.paused) line += ChatColor.YELLOW + " (Paused)";
            statusLore.add(line);
            // Once eight lines exist, header included, "..." is added and the loop stops, even if
            // no further worlds remain.
            if (statusLore.size() >= 8) { statusLore.add(ChatColor.GRAY + "..."); break; }
        }
        inventory.setItem(22, createMenuItem(Material.PAPER, ChatColor.GOLD + "Current Status", statusLore.toArray(new String[0])));

        inventory.setItem(31, createMenuItem(Material.BARRIER, ChatColor.RED + "Close"));
        player.openInventory(inventory);
    }

    private void openFlagPanel(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 45, FLAG_GUI_TITLE);
        // Each toggle shows the effective global value, default-flags included, not only what
        // grace.yml stores.
        for (int i = 0; i < FLAG_NAMES.size() && i < FLAG_PANEL_SLOTS.length; i++) {
            String flag = FLAG_NAMES.get(i);
            boolean enabled = isGlobalFlagEnabled(flag);
            Material m = enabled ? Material.LIME_WOOL : Material.RED_WOOL;
            String valueText = enabled ? ChatColor.GREEN + "ALLOWED" : ChatColor.RED + "BLOCKED";
            inventory.setItem(FLAG_PANEL_SLOTS[i], createMenuItem(m, ChatColor.YELLOW + flag,
                    ChatColor.GRAY + "Current: " + valueText,
                    ChatColor.GRAY + "Click to toggle."));
        }
        inventory.setItem(31, createMenuItem(Material.ARROW, ChatColor.YELLOW + "Back"));
        player.openInventory(inventory);
    }

    public void openRegionPanel(Player player) {
        List<String> regions = getRegionNames();
        int page = regionGuiPages.getOrDefault(player.getUniqueId(), 0);
        // Thirty-six regions per page. With 37 regions maxPage is 1 and page 1 shows one region;
        // with none, integer division gives page 0.
        int maxPage = Math.max(0, (regions.size() - 1) / 36);
        // A stale stored page, for example after deletions, is clamped and saved back.
        if (page > maxPage) { page = maxPage; regionGuiPages.put(player.getUniqueId(), page); }

        Inventory inventory = Bukkit.createInventory(null, 45, REGION_GUI_TITLE);
        int start = page * 36;
        // Slot index i maps to region start + i; handleRegionPanelClick repeats this arithmetic to
        // find the clicked region.
        for (int i = 0; i < 36 && (start + i) < regions.size(); i++) {
            String region = regions.get(start + i);
            String world = graceYml.getString("regions." + region + ".world", "?");
            inventory.setItem(i, createMenuItem(Material.PAPER, ChatColor.YELLOW + region,
                    ChatColor.GRAY + "World: " + ChatColor.WHITE + world,
                    ChatColor.GRAY + "Left-click: edit flags",
                    ChatColor.GRAY + "Right-click: teleport",
                    ChatColor.GRAY + "Shift-click: delete"));
        }

        if (page > 0) inventory.setItem(36, createMenuItem(Material.ARROW, ChatColor.YELLOW + "Previous Page"));
        if (page < maxPage) inventory.setItem(38, createMenuItem(Material.ARROW, ChatColor.YELLOW + "Next Page"));
        inventory.setItem(44, createMenuItem(Material.BARRIER, ChatColor.RED + "Close"));
        player.openInventory(inventory);
    }

    private void openRegionFlagPanel(Player player, String regionName) {
        Inventory inventory = Bukkit.createInventory(null, 45, REGION_FLAG_GUI_TITLE);
        for (int i = 0; i < FLAG_NAMES.size() && i < FLAG_PANEL_SLOTS.length; i++) {
            String flag = FLAG_NAMES.get(i);
            // A flag missing from the region is shown as allowed, since getBoolean defaults to
            // true here.
            boolean enabled = graceYml.getBoolean("regions." + regionName + ".flags." + flag, true);
            Material m = enabled ? Material.LIME_WOOL : Material.RED_WOOL;
            String valueText = enabled ? ChatColor.GREEN + "ALLOWED" : ChatColor.RED + "BLOCKED";
            inventory.setItem(FLAG_PANEL_SLOTS[i], createMenuItem(m, ChatColor.YELLOW + flag,
                    ChatColor.GRAY + "Current: " + valueText,
                    ChatColor.GRAY + "Click to toggle."));
        }
        inventory.setItem(31, createMenuItem(Material.ARROW, ChatColor.YELLOW + "Back"));
        inventory.setItem(44, createMenuItem(Material.BARRIER, ChatColor.RED + "Close"));
        player.openInventory(inventory);
    }

    private void handleAdminPanelClick(Player player, int slot) {
        switch (slot) {
            // Each action closes the panel first and then runs the matching grace subcommand as
            // the player.
            case 10 -> { player.closeInventory(); player.performCommand("grace start"); }
            case 11 -> { player.closeInventory(); player.performCommand(isGracePaused() ? "grace resume" : "grace pause"); }
            case 12 -> { player.closeInventory(); player.performCommand("grace stop"); }
            case 13 -> { player.closeInventory(); player.performCommand("grace extend 60"); }
            case 14 -> { player.closeInventory(); player.performCommand("grace reduce 60"); }
            case 15 -> {
                // Permission is checked here before the flag panel opens; toggles check it again.
                if (!player.hasPermission("grace.globalflag")) { player.sendMessage(getNoPermissionMessage()); return; }
                openFlagPanel(player);
            }
            case 16 -> { player.closeInventory(); player.performCommand("grace reload"); }
            case 23 -> {
                if (!player.hasPermission("grace.regions")) { player.sendMessage(getNoPermissionMessage()); return; }
                openRegionPanel(player);
            }
            case 31 -> player.closeInventory();
            default -> {
            }
        }
    }

    private void handleFlagPanelClick(Player player, int slot) {
        // The Back slot works without grace.globalflag.
        if (slot == 31) { openAdminPanel(player); return; }
        if (!player.hasPermission("grace.globalflag")) { player.sendMessage(getNoPermissionMessage()); return; }
        int flagIndex = flagIndexForSlot(slot);
        if (flagIndex < 0 || flagIndex >= FLAG_NAMES.size()) return;
        String flag = FLAG_NAMES.get(flagIndex);
        // Toggles the effective value, including world-independent defaults, then writes it to
        // memory and grace.yml so both agree after a reload.
        boolean newValue = !isGlobalFlagEnabled(flag);
        globalFlags.put(flag, newValue);
        graceYml.set("global-flags." + flag, newValue);
        saveGraceYml();
        player.sendMessage(msg("global-flag-set", "%flag%", flag, "%value%", String.valueOf(newValue)));
        // Reopened at once so the wool colour shows the new value.
        openFlagPanel(player);
    }

    private void handleRegionPanelClick(Player player, int slot, boolean shiftClick, boolean rightClick) {
        if (slot == 36) {
            int page = regionGuiPages.getOrDefault(player.getUniqueId(), 0);
            regionGuiPages.put(player.getUniqueId(), Math.max(0, page - 1));
            openRegionPanel(player);
            return;
        }
        if (slot == 38) {
            int page = regionGuiPages.getOrDefault(player.getUniqueId(), 0);
            // Not clamped here; openRegionPanel clamps a page past the end.
            regionGuiPages.put(player.getUniqueId(), page + 1);
            openRegionPanel(player);
            return;
        }
        if (slot == 44) { player.closeInventory(); return; }
        // Any other slot in the bottom row does nothing.
        if (slot >= 36) return;

        int page = regionGuiPages.getOrDefault(player.getUniqueId(), 0);
        // For example, slot 5 on page 1 is region index 41 in key order.
        int index = page * 36 + slot;
        List<String> regions = getRegionNames();
        if (index >= regions.size()) return;
        String region = regions.get(index);

        // Shift is checked first, so a shift right-click deletes instead of teleporting.
        if (shiftClick) {
            if (!player.hasPermission("grace.delete")) { player.sendMessage(getNoPermissionMessage()); return; }
            // Setting the section to null removes the region, including its flags, from grace.yml.
            graceYml.set("regions." + region, null);
            saveGraceYml();
            player.sendMessage(msg("region-deleted", "%region%", region));
            openRegionPanel(player);
            return;
        }

        if (rightClick) {
            if (!player.hasPermission("grace.regions")) { player.sendMessage(getNoPermissionMessage()); return; }
            Location center = getRegionCenter(region);
            if (center == null) { player.sendMessage(ChatColor.RED + "Region world is not loaded!"); return; }
            player.teleport(center);
            return;
        }

        if (!player.hasPermission("grace.flags")) { player.sendMessage(getNoPermissionMessage()); return; }
        // The region is stored so later clicks in the flag panel know which region to edit.
        regionFlagEditing.put(player.getUniqueId(), region);
        openRegionFlagPanel(player, region);
    }

    private void handleRegionFlagPanelClick(Player player, int slot) {
        if (slot == 31) { openRegionPanel(player); return; }
        if (slot == 44) { player.closeInventory(); return; }
        if (!player.hasPermission("grace.flags")) { player.sendMessage(getNoPermissionMessage()); return; }

        String region = regionFlagEditing.get(player.getUniqueId());
        // Closes the panel if the region was deleted, or never chosen, since the panel opened.
        if (region == null || !graceYml.contains("regions." + region)) { player.closeInventory(); return; }

        int flagIndex = flagIndexForSlot(slot);
        if (flagIndex < 0 || flagIndex >= FLAG_NAMES.size()) return;

        String flag = FLAG_NAMES.get(flagIndex);
        // The current value defaults to true, matching what openRegionFlagPanel shows.
        boolean newValue = !graceYml.getBoolean("regions." + region + ".flags." + flag, true);
        graceYml.set("regions." + region + ".flags." + flag, newValue);
        saveGraceYml();
        player.sendMessage(msg("region-flag-set", "%region%", region, "%flag%", flag, "%value%", String.valueOf(newValue)));
        openRegionFlagPanel(player, region);
    }

    private int flagIndexForSlot(int slot) {
        for (int i = 0; i < FLAG_PANEL_SLOTS.length; i++) {
            if (FLAG_PANEL_SLOTS[i] == slot) return i;
        }
        // Gives -1 for slots outside FLAG_PANEL_SLOTS, which the callers ignore.
        return -1;
    }

    private Location getRegionCenter(String regionName) {
        if (graceYml == null || !graceYml.contains("regions." + regionName)) return null;
        String basePath = "regions." + regionName;
        String worldName = graceYml.getString(basePath + ".world");
        if (worldName == null) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        int minX = graceYml.getInt(basePath + ".min.x");
        int minY = graceYml.getInt(basePath + ".min.y");
        int minZ = graceYml.getInt(basePath + ".min.z");
        int maxX = graceYml.getInt(basePath + ".max.x");
        int maxY = graceYml.getInt(basePath + ".max.y");
        int maxZ = graceYml.getInt(basePath + ".max.z");
        // x and z are centred on the middle block; with min x 0 and max x 10 that gives 5.5. y is
        // one above the lower bound.
        return new Location(world, (minX + maxX) / 2.0 + 0.5, Math.min(minY, maxY) + 1, (minZ + maxZ) / 2.0 + 0.5);
    }

    private ItemStack createMenuItem(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore is set only when lines are given, so buttons without text keep no empty lore.
            if (loreLines != null && loreLines.length > 0) meta.setLore(Arrays.asList(loreLines));
            item.setItemMeta(meta);
        }
        return item;
    }

    // ========== TOOL HELPERS ==========

    private static ItemStack createTool(Material material, String displayName) {
        // Static because the tool fields are set in field initialisers before any instance setup
        // runs.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean isPluginTool(ItemStack item) {
        if (item == null || !item.hasItemMeta() || item.getItemMeta() == null) return false;
        String displayName = item.getItemMeta().getDisplayName();
        if (displayName == null) return false;
        // The display name must match exactly, colour code included, so renamed or plain wooden
        // tools are not treated as selectors.
        if (item.getType() == Material.WOODEN_PICKAXE) return displayName.equals(woodenPickaxe.getItemMeta().getDisplayName());
        if (item.getType() == Material.WOODEN_SHOVEL) return displayName.equals(woodenShovel.getItemMeta().getDisplayName());
        return false;
    }

    // ========== COMMAND HELPERS ==========

    private String normalizeCommand(String commandInput) {
        if (commandInput == null) return "";
        String normalized = commandInput.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) normalized = normalized.substring(1);
        int firstSpace = normalized.indexOf(' ');
        if (firstSpace >= 0) normalized = normalized.substring(0, firstSpace);
        int namespaceSeparator = normalized.lastIndexOf(':');
        // A trailing colon is kept, so "foo:" stays "foo:" instead of becoming empty.
        if (namespaceSeparator >= 0 && namespaceSeparator < normalized.length() - 1) {
            normalized = normalized.substring(namespaceSeparator + 1);
        }
        return normalized;
    }

    private boolean isCommandBlocked(String normalizedCommand) {
        // Read from config on each call, so edits take effect after a reload without any cached
        // list.
        List<String> blockedCommands = config.getStringList("blocked-commands");
        for (String blocked : blockedCommands) {
            // Config entries are normalised the same way, so "/minecraft:tp" in the list blocks
            // "tp".
            if (normalizedCommand.equals(normalizeCommand(blocked))) return true;
        }
        return false;
    }

    // ========== UTILITY ==========

    private void sendCooldownMessage(Player player, String message, boolean playBlockedSound) {
        long currentTime = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();
        // One shared three-second window per player; a PvP notice at 0 ms suppresses a block
        // notice at 2000 ms.
        if (!lastMessageTime.containsKey(uuid) || currentTime - lastMessageTime.get(uuid) > 3000) {
            player.sendMessage(message);
            if (playBlockedSound) playSound(player, soundActionBlocked);
            lastMessageTime.put(uuid, currentTime);
        }
    }

    private void playSound(Player player, Sound sound) {
        // A null sound is skipped, though parseSoundSafe always supplies a fallback.
        if (sound != null) player.playSound(player.getLocation(), sound, soundVolume, soundPitch);
    }

    private void playSoundToWorld(World world, Sound sound) {
        if (sound == null || world == null) return;
        for (Player player : world.getPlayers()) playSound(player, sound);
    }

    private Sound parseSoundSafe(String soundName) {
        // Unknown names fall back to ENTITY_EXPERIENCE_ORB_PICKUP rather than to the default named
        // in config.
        try { return Sound.valueOf(soundName.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { getLogger().warning("Invalid sound: " + soundName + ", using default."); return Sound.ENTITY_EXPERIENCE_ORB_PICKUP; }
    }

    private Particle parseParticleSafe(String particleName) {
        try { return Particle.valueOf(particleName.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { getLogger().warning("Invalid particle: " + particleName + ", using FLAME."); return Particle.FLAME; }
    }

    private void handleFlight(Player player, Location at) {
        if (hasBypass(player)) return;
        // Creative and spectator players keep their own flight control.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;

        boolean canFly = isFlagEnabled(at, "allow-flight");
        // Written only when the permission changes, and given back only where the flag took it, so
        // an allowed flag grants no one flight. Losing it also ends flight in progress.
        if (canFly != player.getAllowFlight() && (!canFly || flightRevoked.remove(player.getUniqueId()))) {
            player.setAllowFlight(canFly);
            // Recording the player here is what lets the flag later restore flight to them.
            if (!canFly) flightRevoked.add(player.getUniqueId());
            // Losing the permission also ends flight in progress, so the player starts to fall.
            if (!canFly && player.isFlying()) player.setFlying(false);
        }
    }

    private void registerEventsAndCommands() {
        getServer().getPluginManager().registerEvents(this, this);
        commandHandler = new CommandHandler(this);
        // The grace command's executor and tab completer are both the same CommandHandler
        // instance.
        getCommand("grace").setExecutor(commandHandler);
        getCommand("grace").setTabCompleter(commandHandler);
    }

    public String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(hours);
        // For example, 3725 seconds gives "1 hour(s), 2 minute(s), 5 second(s)".
        long remainingSeconds = seconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
        if (hours > 0) return String.format("%d hour(s), %d minute(s), %d second(s)", hours, minutes, remainingSeconds);
        if (minutes > 0) return String.format("%d minute(s) and %d second(s)", minutes, remainingSeconds);
        // Negative input is clamped first, so it prints "0 second(s)".
        return String.format("%d second(s)", remainingSeconds);
    }

    public String formatTimeShort(long seconds) {
        if (seconds < 0) seconds = 0;
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        // Minutes are not capped at 59, so 3725 seconds prints "62:05".
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    public String formatLocation(Location loc) {
        // Uses block coordinates, so fractional positions are floored.
        return String.format("X:%d Y:%d Z:%d", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    // ========== GETTERS ==========

    public long getGraceDurationSeconds() { return graceDurationSeconds; }
    public long getPerPlayerGraceDuration() { return perPlayerGraceDuration; }
    /**
     * Returns the live config object, so callers see values refreshed by loadConfig.
     */
    public FileConfiguration getGraceConfig() { return config; }
    public FileConfiguration getGraceYml() { return graceYml; }
    /**
     * Returns the live map itself, so changes made by callers affect flag checks at once but are
     * not saved to grace.yml.
     */
    public Map<String, Boolean> getGlobalFlags() { return globalFlags; }
    /**
     * Returns the live selection map, so callers read the same two-corner arrays that
     * onPlayerInteract fills.
     */
    public Map<UUID, Location[]> getRegionSelections() { return regionSelections; }
    public ItemStack getWoodenPickaxe() { return woodenPickaxe; }
    public ItemStack getWoodenShovel() { return woodenShovel; }
    public String getNoPermissionMessage() { return msg("no-permission"); }
    public String getGraceActiveAlreadyMessage() { return msg("grace-active-already"); }
    public String getConfigReloadedMessage() { return msg("config-reloaded"); }
    public String getGraceStoppedMessage() { return msg("grace-stopped"); }
}
