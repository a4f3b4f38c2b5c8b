/*
 * Parses the /grace command and its tab completion for a plugin that runs timed grace periods per
 * world, named cuboid regions with true/false flags, and grace periods for single players.
 * onCommand lowercases the first argument, checks argument counts for some subcommands and passes
 * each subcommand to its own private method. Each handler checks its own permission node,
 * validates input, then calls the shared GracePlugin. That plugin holds the timers, the global
 * flag map, each player's corner selection and the grace.yml configuration, which the region and
 * flag commands write and save. onTabComplete offers the same subcommands under the same
 * permission nodes, filtered by the typed prefix.
 */
package com.yourname.graceplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer, so subcommand names and permission nodes in onCommand,
 * onTabComplete and sendHelp must be changed together or suggestions and help will drift from what
 * actually runs.
 */
public class CommandHandler implements CommandExecutor, TabCompleter {
    
    /**
     * All grace, region and flag state lives behind this reference; the handler itself keeps no
     * state between calls.
     */
    private final GracePlugin plugin;
    
    public CommandHandler(GracePlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Always returns true, so Bukkit never prints the command's registered usage text; every usage
     * and error message is sent by the handlers themselves.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Locale.ROOT keeps case mapping independent of the server locale, so "START" always
        // becomes "start" and matches its case label.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        
        switch (subCommand) {
            case "start":
                handleStartCommand(sender, args);
                break;
            case "stop":
                handleStopCommand(sender, args);
                break;
            case "help":
                sendHelp(sender);
                break;
            case "reload":
                handleReloadCommand(sender);
                break;
            case "status":
                handleStatusCommand(sender);
                break;
            case "tools":
                handleToolsCommand(sender);
                break;
            case "gui":
                handleGuiCommand(sender);
                break;
            case "pause":
                handlePauseCommand(sender, args);
                break;
            case "resume":
                handleResumeCommand(sender, args);
                break;
            case "flag":
                handleGlobalFlagCommand(sender, args);
                break;
            case "extend":
                handleExtendCommand(sender, args);
                break;
            case "reduce":
                handleReduceCommand(sender, args);
                break;
            // claim, delete, info, setflag, check and reset check their argument count here and
            // pass single words on. Extra trailing words are ignored.
            case "claim":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /grace claim <name>");
                    return true;
                }
                handleClaimCommand(sender, args[1]);
                break;
            case "delete":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /grace delete <regionName>");
                    return true;
                }
                handleDeleteCommand(sender, args[1]);
                break;
            case "list":
                handleListCommand(sender);
                break;
            case "info":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /grace info <regionName>");
                    return true;
                }
                handleInfoCommand(sender, args[1]);
                break;
            // Needs four words (setflag, region, flag, value). Anything after the fourth word is
            // dropped.
            case "setflag":
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: /grace setflag <regionName> <flag> <true|false>");
                    return true;
                }
                handleRegionFlagCommand(sender, args[1], args[2], args[3]);
                break;
            // grant gets the whole array because its optional seconds value sits at args[2].
            case "grant":
                if (args.length < 2) {
                    sender.sendMessage(plugin.msg("grant-usage"));
                    return true;
                }
                handleGrantCommand(sender, args);
                break;
            case "check":
                if (args.length < 2) {
                    sender.sendMessage(plugin.msg("check-usage"));
                    return true;
                }
                handleCheckCommand(sender, args[1]);
                break;
            case "reset":
                if (args.length < 2) {
                    sender.sendMessage(plugin.msg("reset-usage"));
                    return true;
                }
                handleResetCommand(sender, args[1]);
                break;
            case "regions":
                handleRegionsCommand(sender);
                break;
            case "visualize":
                handleVisualizeCommand(sender, args);
                break;
            default:
                // Shorthand form: /grace <region> <flag> <true|false>
                if (args.length == 3 && getRegionNames().contains(args[0])) {
                    // The permission is checked here as well as inside handleRegionFlagCommand.
                    // This makes a sender without grace.flags get the unknown-command message
                    // rather than a no-permission one.
                    if (sender.hasPermission("grace.flags")) {
                        handleRegionFlagCommand(sender, args[0], args[1], args[2]);
                        break;
                    }
                }
                sender.sendMessage(plugin.msg("unknown-command"));
                break;
        }
        return true;
    }
    
    /**
     * Returns an empty list rather than null when nothing applies. In Bukkit a null result makes
     * the server fall back to suggesting online player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // First word: only subcommands whose permission node the sender holds. help is always
        // offered, matching onCommand, which never gates it.
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            if (sender.hasPermission("grace.start")) subCommands.add("start");
            if (sender.hasPermission("grace.stop")) subCommands.add("stop");
            if (sender.hasPermission("grace.pause")) subCommands.add("pause");
            if (sender.hasPermission("grace.resume")) subCommands.add("resume");
            if (sender.hasPermission("grace.extend")) subCommands.add("extend");
            if (sender.hasPermission("grace.reduce")) subCommands.add("reduce");
            if (sender.hasPermission("grace.status")) subCommands.add("status");
            if (sender.hasPermission("grace.reload")) subCommands.add("reload");
            if (sender.hasPermission("grace.tools")) subCommands.add("tools");
            if (sender.hasPermission("grace.gui")) subCommands.add("gui");
            if (sender.hasPermission("grace.claim")) subCommands.add("claim");
            if (sender.hasPermission("grace.delete")) subCommands.add("delete");
            if (sender.hasPermission("grace.list")) subCommands.add("list");
            if (sender.hasPermission("grace.info")) subCommands.add("info");
            if (sender.hasPermission("grace.globalflag")) subCommands.add("flag");
            if (sender.hasPermission("grace.flags")) subCommands.add("setflag");
            if (sender.hasPermission("grace.grant")) subCommands.add("grant");
            if (sender.hasPermission("grace.check")) subCommands.add("check");
            if (sender.hasPermission("grace.reset")) subCommands.add("reset");
            if (sender.hasPermission("grace.regions")) subCommands.add("regions");
            if (sender.hasPermission("grace.visualize")) subCommands.add("visualize");
            subCommands.add("help");
            
            String input = args[0].toLowerCase(Locale.ROOT);
            // Subcommand names are all lowercase, so comparing against the lowercased input makes
            // completion case-insensitive.
            completions = subCommands.stream()
                .filter(s -> s.startsWith(input))
                .collect(Collectors.toList());
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);
            String input = args[1].toLowerCase(Locale.ROOT);
            
            switch (subCommand) {
                case "flag":
                    if (sender.hasPermission("grace.globalflag")) {
                        // The input is lowercased while flag names are compared as stored. Global
                        // flag names are looked up lowercased in handleGlobalFlagCommand too.
                        completions = GracePlugin.FLAG_NAMES.stream()
                            .filter(s -> s.startsWith(input))
                            .collect(Collectors.toList());
                    }
                    break;
                case "setflag":
                case "delete":
                case "info":
                case "visualize":
                    // Region and player names keep their stored case but are lowercased for the
                    // comparison. For example, "sp" suggests a region named "Spawn".
                    completions = getRegionNames().stream()
                        .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
                    break;
                case "grant":
                case "check":
                case "reset":
                    completions = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
                    break;
            }
            
            // Also handle /grace <region> <flag> <true|false> pattern: here the flag
            if (!subCommand.equals("flag") && !subCommand.equals("setflag") &&
                !subCommand.equals("start") && !subCommand.equals("extend") && !subCommand.equals("reduce")) {
                // When args[0] exactly names a region, this replaces whatever the switch produced
                // with flag names. The five excluded subcommands keep their own second-word
                // completions.
                String regionName = args[0];
                if (getRegionNames().contains(regionName) && sender.hasPermission("grace.flags")) {
                    completions = GracePlugin.FLAG_NAMES.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);
            String input = args[2].toLowerCase(Locale.ROOT);
            
            switch (subCommand) {
                // Third word of /grace flag <flag> <value>.
                case "flag":
                    if (sender.hasPermission("grace.globalflag")) {
                        completions = Arrays.asList("true", "false").stream()
                            .filter(s -> s.startsWith(input))
                            .collect(Collectors.toList());
                    }
                    break;
                // Third word of /grace setflag <region> <flag> <value>.
                case "setflag":
                    if (sender.hasPermission("grace.flags")) {
                        completions = GracePlugin.FLAG_NAMES.stream()
                            .filter(s -> s.startsWith(input))
                            .collect(Collectors.toList());
                    }
                    break;
            }
            
            // Handle /grace <region> <flag> <true|false>: here the value
            if (!subCommand.equals("setflag")) {
                // As with the second word, an exact region name in args[0] overrides the switch
                // result. Only setflag is excluded, since its third word is a flag rather than a
                // value.
                String regionName = args[0];
                if (getRegionNames().contains(regionName) && sender.hasPermission("grace.flags")) {
                    completions = Arrays.asList("true", "false").stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
        } else if (args.length == 4) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);
            String input = args[3].toLowerCase(Locale.ROOT);
            
            // Fourth word exists only for setflag, whose value is a boolean.
            if (subCommand.equals("setflag") && sender.hasPermission("grace.flags")) {
                completions = Arrays.asList("true", "false").stream()
                    .filter(s -> s.startsWith(input))
                    .collect(Collectors.toList());
            }
        }
        
        return completions;
    }
    
    /**
     * Each call asks the plugin again, so the region list is not cached between requests.
     */
    private List<String> getRegionNames() {
        return plugin.getRegionNames();
    }
    
    // ===== Shared helpers =====
    
    private Long tryParseDuration(CommandSender sender, String arg) {
        try {
            long value = Long.parseLong(arg);
            if (value <= 0) {
                sender.sendMessage(plugin.msg("time-positive"));
                return null;
            }
            return value;
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.msg("time-invalid"));
            return null;
        }
    }
    
    /**
     * Used only to tell a duration from a world name in start. Negative and zero values count as
     * numeric, so "/grace start 0" reaches tryParseDuration and is rejected there. A world whose
     * name is all digits cannot be chosen as the first argument.
     */
    private boolean isNumeric(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * With a word at worldIndex, the result is that one world whether or not grace runs there, and
     * callers check isGraceActive themselves. Without one, the result is every world with active
     * grace. Null means a message was already sent. For example, "/grace stop" reads index 1 and
     * "/grace extend 60 world_nether" reads index 2.
     */
    private List<World> resolveActiveTargets(CommandSender sender, String[] args, int worldIndex) {
        if (args.length > worldIndex) {
            World world = Bukkit.getWorld(args[worldIndex]);
            if (world == null) {
                sender.sendMessage(plugin.msg("world-not-found", "%world%", args[worldIndex]));
                return null;
            }
            return List.of(world);
        } else {
            List<World> active = plugin.getActiveGraceWorlds();
            // With no world named and nothing active, the command stops here instead of looping
            // over an empty list.
            if (active.isEmpty()) {
                sender.sendMessage(plugin.msg("grace-not-active"));
                return null;
            }
            return active;
        }
    }
    
    // ===== Core grace commands =====
    
    private void handleStartCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.start")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        Long customDuration = null;
        World targetWorld = null;
        
        if (args.length >= 2) {
            if (isNumeric(args[1])) {
                customDuration = tryParseDuration(sender, args[1]);
                if (customDuration == null) return;
            } else {
                targetWorld = Bukkit.getWorld(args[1]);
                if (targetWorld == null) {
                    sender.sendMessage(plugin.msg("world-not-found", "%world%", args[1]));
                    return;
                }
                
                if (args.length >= 3) {
                    customDuration = tryParseDuration(sender, args[2]);
                    if (customDuration == null) return;
                }
            }
        }
        
        // With no world named, the targets are the worlds enabled for grace, not the active ones,
        // so every enabled world is tried.
        List<World> targets = (targetWorld != null) 
            ? List.of(targetWorld)
            : plugin.getGraceEnabledWorlds();
        
        for (World world : targets) {
            // Worlds that already have active grace are skipped with a message while the remaining
            // worlds are still started.
            if (plugin.isGraceActive(world)) {
                sender.sendMessage(plugin.msg("grace-active-already", "%world%", world.getName()));
                continue;
            }
            
            // Priority is custom value, then per-world duration, then global duration, then 300
            // seconds. For example, a per-world 0 and a global 600 give 600; both 0 give 300. A
            // custom value is always positive after tryParseDuration, so the 300 fallback applies
            // only to configured values.
            long duration;
            if (customDuration != null) {
                duration = customDuration;
            } else {
                duration = plugin.getGraceDurationForWorld(world.getName());
                if (duration <= 0) {
                    duration = plugin.getGraceDurationSeconds();
                }
            }
            if (duration <= 0) duration = 300;
            
            plugin.startGracePeriod(sender, world, duration);
        }
    }
    
    private void handleStopCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.stop")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        List<World> targets = resolveActiveTargets(sender, args, 1);
        if (targets == null) return;
        
        for (World world : targets) {
            if (!plugin.isGraceActive(world)) {
                // When no world was named, every target came from the active list, so the
                // not-active message is only useful for an explicitly named world.
                if (args.length > 1) {
                    sender.sendMessage(plugin.msg("grace-not-active", "%world%", world.getName()));
                }
                continue;
            }
            plugin.stopGracePeriod(world);
            sender.sendMessage(plugin.msg("grace-stopped", "%world%", world.getName()));
        }
    }
    
    private void handlePauseCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.pause")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        List<World> targets = resolveActiveTargets(sender, args, 1);
        if (targets == null) return;
        
        for (World world : targets) {
            if (!plugin.isGraceActive(world)) {
                if (args.length > 1) {
                    sender.sendMessage(plugin.msg("grace-not-active", "%world%", world.getName()));
                }
                continue;
            }
            // A false result from pauseGrace is reported as the world already being paused, and no
            // broadcast is sent for that world.
            if (!plugin.pauseGrace(world)) {
                if (args.length > 1) {
                    sender.sendMessage(plugin.msg("grace-already-paused", "%world%", world.getName()));
                }
                continue;
            }
            // Broadcast goes to every online player once per world that actually paused.
            Bukkit.broadcastMessage(plugin.msg("grace-paused-broadcast", "%world%", world.getName()));
        }
        
        // Sent once after the loop, whatever the outcome for each world.
        sender.sendMessage(plugin.msg("grace-paused-confirm"));
    }
    
    private void handleResumeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.resume")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        List<World> targets = resolveActiveTargets(sender, args, 1);
        if (targets == null) return;
        
        for (World world : targets) {
            if (!plugin.isGraceActive(world)) {
                if (args.length > 1) {
                    sender.sendMessage(plugin.msg("grace-not-active", "%world%", world.getName()));
                }
                continue;
            }
            // A false result from resumeGrace is reported as the world not being paused; the world
            // is skipped without a broadcast.
            if (!plugin.resumeGrace(world)) {
                if (args.length > 1) {
                    sender.sendMessage(plugin.msg("grace-not-paused", "%world%", world.getName()));
                }
                continue;
            }
            Bukkit.broadcastMessage(plugin.msg("grace-resumed-broadcast", "%world%", world.getName()));
        }
        
        sender.sendMessage(plugin.msg("grace-resumed-confirm"));
    }
    
    /**
     * Order is seconds, then an optional world, unlike start. The number is parsed before the
     * world is resolved, so a bad number is reported even when the world name is also wrong.
     */
    private void handleExtendCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.extend")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace extend <seconds> [world]");
            return;
        }
        
        Long additionalSeconds = tryParseDuration(sender, args[1]);
        if (additionalSeconds == null) return;
        
        List<World> targets = resolveActiveTargets(sender, args, 2);
        if (targets == null) return;
        
        for (World world : targets) {
            if (!plugin.isGraceActive(world)) {
                if (args.length > 2) {
                    sender.sendMessage(plugin.msg("grace-not-active", "%world%", world.getName()));
                }
                continue;
            }
            plugin.extendGracePeriod(world, additionalSeconds);
            Bukkit.broadcastMessage(plugin.msg("grace-extended-broadcast",
                "%world%", world.getName(),
                "%time%", plugin.formatTime(additionalSeconds)));
        }
        
        // resolveActiveTargets never returns an empty list, so get(0) cannot throw. With several
        // active worlds, only the first world's new remaining time is reported to the sender.
        World first = targets.get(0);
        long newRemaining = plugin.getGraceRemaining(first);
        sender.sendMessage(plugin.msg("grace-extended-confirm", "%time%", plugin.formatTime(newRemaining)));
    }
    
    private void handleReduceCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.reduce")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace reduce <seconds> [world]");
            return;
        }
        
        Long reduceSeconds = tryParseDuration(sender, args[1]);
        if (reduceSeconds == null) return;
        
        List<World> targets = resolveActiveTargets(sender, args, 2);
        if (targets == null) return;
        
        for (World world : targets) {
            if (!plugin.isGraceActive(world)) {
                if (args.length > 2) {
                    sender.sendMessage(plugin.msg("grace-not-active", "%world%", world.getName()));
                }
                continue;
            }
            // A true result selects the ended broadcast; otherwise the broadcast reports how much
            // time was removed.
            boolean ended = plugin.reduceGracePeriod(world, reduceSeconds);
            if (ended) {
                Bukkit.broadcastMessage(plugin.msg("grace-reduced-ended", "%world%", world.getName()));
            } else {
                Bukkit.broadcastMessage(plugin.msg("grace-reduced-broadcast",
                    "%world%", world.getName(),
                    "%time%", plugin.formatTime(reduceSeconds)));
            }
        }
        
        // The confirmation is skipped when the first target is no longer active. For example, 100
        // seconds left reduced by 150 gives the ended broadcast and no confirmation.
        if (plugin.isGraceActive(targets.get(0))) {
            long newRemaining = plugin.getGraceRemaining(targets.get(0));
            sender.sendMessage(plugin.msg("grace-reduced-confirm", "%time%", plugin.formatTime(newRemaining)));
        }
    }
    
    // ===== Admin/tool commands =====
    
    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.reload")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        // Reloads config, then grace.yml, then global flags, then messages. grace.yml is the file
        // where the flag command stores its global-flags entries. Messages are rebuilt last and
        // the confirmation is sent afterwards.
        plugin.loadConfig();
        plugin.loadGraceYml();
        plugin.loadGlobalFlags();
        plugin.initializeMessages();
        sender.sendMessage(plugin.getConfigReloadedMessage());
    }
    
    private void handleStatusCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.status")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Grace Period Status ===");
        
        List<World> activeWorlds = plugin.getActiveGraceWorlds();
        if (activeWorlds.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Status: " + ChatColor.WHITE + "INACTIVE");
        } else {
            for (World world : activeWorlds) {
                long remaining = plugin.getGraceRemaining(world);
                // Paused worlds are still listed among the active ones, with a marker added after
                // their remaining time.
                String paused = plugin.isGracePaused(world) ? ChatColor.YELLOW + " (PAUSED)" : "";
                sender.sendMessage(ChatColor.GREEN + world.getName() + ": " + 
                                  ChatColor.WHITE + plugin.formatTime(remaining) + paused);
            }
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Global Flags ===");
        Map<String, Boolean> flags = plugin.getGlobalFlags();
        // Iterates FLAG_NAMES rather than the map, so the order is fixed and extra map keys are
        // not shown. A flag missing from the map displays as true.
        for (String flag : GracePlugin.FLAG_NAMES) {
            boolean enabled = flags.getOrDefault(flag, true);
            ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
            sender.sendMessage(ChatColor.YELLOW + flag + ": " + color + enabled);
        }
        sender.sendMessage(ChatColor.GOLD + "===========================");
    }
    
    private void handleToolsCommand(CommandSender sender) {
        // Uses the pattern-matching form of instanceof; console senders get a message instead of
        // items.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return;
        }
        
        if (!player.hasPermission("grace.tools")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        // Clones are handed out so the plugin's template items are never placed into an inventory
        // themselves.
        player.getInventory().addItem(plugin.getWoodenPickaxe().clone());
        player.getInventory().addItem(plugin.getWoodenShovel().clone());
        
        player.sendMessage(plugin.msg("tools-given"));
        player.sendMessage(plugin.msg("tools-corner1-hint"));
        player.sendMessage(plugin.msg("tools-corner2-hint"));
    }
    
    /**
     * Player-only because it opens an inventory panel for the player.
     */
    private void handleGuiCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return;
        }
        
        if (!player.hasPermission("grace.gui")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        plugin.openAdminPanel(player);
    }
    
    private void handleRegionsCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return;
        }
        
        if (!player.hasPermission("grace.regions")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        plugin.openRegionPanel(player);
    }
    
    /**
     * Checks run in order: sender type, permission, usage, the feature switch, then region
     * existence. The region name must match exactly, including case.
     */
    private void handleVisualizeCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return;
        }
        
        if (!player.hasPermission("grace.visualize")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /grace visualize <region>");
            return;
        }
        
        if (!plugin.isRegionVisualizationEnabled()) {
            player.sendMessage(plugin.msg("region-visualize-disabled"));
            return;
        }
        
        if (!plugin.getRegionNames().contains(args[1])) {
            player.sendMessage(plugin.msg("region-not-found", "%region%", args[1]));
            return;
        }
        
        // Returns the new state, so the same command toggles the outline on and off.
        boolean nowOn = plugin.toggleRegionVisualization(player, args[1]);
        if (nowOn) {
            player.sendMessage(plugin.msg("region-visualize-on", "%region%", args[1]));
        } else {
            player.sendMessage(plugin.msg("region-visualize-off", "%region%", args[1]));
        }
    }
    
    private void handleGlobalFlagCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace flag <flagname> <true|false>");
            sender.sendMessage(ChatColor.YELLOW + "Available flags: " + 
                String.join(", ", GracePlugin.FLAG_NAMES));
            return;
        }
        
        // Both words are lowercased, so "/grace flag PVP TRUE" is accepted. Only "true" and
        // "false" pass; "yes" or "1" are rejected.
        String flagName = args[1].toLowerCase(Locale.ROOT);
        String value = args[2].toLowerCase(Locale.ROOT);
        
        if (!GracePlugin.FLAG_NAMES.contains(flagName)) {
            sender.sendMessage(ChatColor.RED + "Invalid flag name!");
            sender.sendMessage(ChatColor.YELLOW + "Available flags: " + 
                String.join(", ", GracePlugin.FLAG_NAMES));
            return;
        }
        
        boolean boolValue;
        if (value.equals("true")) {
            boolValue = true;
        } else if (value.equals("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Value must be 'true' or 'false'.");
            return;
        }
        
        // Updates the in-memory map read by status and also the grace.yml entry. It then saves, so
        // the value survives a reload.
        plugin.getGlobalFlags().put(flagName, boolValue);
        plugin.getGraceYml().set("global-flags." + flagName, boolValue);
        plugin.saveGraceYml();
        
        sender.sendMessage(plugin.msg("global-flag-set", "%flag%", flagName, "%value%", String.valueOf(boolValue)));
    }
    
    private void handleClaimCommand(CommandSender sender, String regionName) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can claim regions.");
            return;
        }
        
        if (!player.hasPermission("grace.claim")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        // One or more letters, digits, underscores or hyphens. This also keeps '.' out, which
        // Bukkit configuration treats as a path separator and would split the name into nested
        // keys.
        if (!regionName.matches("[A-Za-z0-9_-]+")) {
            player.sendMessage(plugin.msg("region-invalid-name"));
            return;
        }
        
        UUID uuid = player.getUniqueId();
        // Selections map a player's UUID to a two-slot corner array. Both slots must be set before
        // a claim.
        Location[] corners = plugin.getRegionSelections().get(uuid);
        
        if (corners == null || corners[0] == null || corners[1] == null) {
            player.sendMessage(plugin.msg("region-no-selection"));
            player.sendMessage(plugin.msg("region-tools-hint"));
            return;
        }
        
        if (!corners[0].getWorld().equals(corners[1].getWorld())) {
            player.sendMessage(plugin.msg("region-corner-different-world"));
            return;
        }
        
        // The existence check is case-sensitive, so "Spawn" and "spawn" can both exist as separate
        // keys.
        if (plugin.getGraceYml().contains("regions." + regionName)) {
            player.sendMessage(plugin.msg("region-exists"));
            return;
        }
        
        // Normalises the corners so that min is at or below max on every axis. For example,
        // corners (10,64,-5) and (2,70,3) give min (2,64,-5) and max (10,70,3).
        Location min = getMinimumLocation(corners[0], corners[1]);
        Location max = getMaximumLocation(corners[0], corners[1]);
        
        String path = "regions." + regionName;
        plugin.getGraceYml().set(path + ".world", min.getWorld().getName());
        plugin.getGraceYml().set(path + ".min.x", min.getBlockX());
        plugin.getGraceYml().set(path + ".min.y", min.getBlockY());
        plugin.getGraceYml().set(path + ".min.z", min.getBlockZ());
        plugin.getGraceYml().set(path + ".max.x", max.getBlockX());
        plugin.getGraceYml().set(path + ".max.y", max.getBlockY());
        plugin.getGraceYml().set(path + ".max.z", max.getBlockZ());
        
        // A new region starts with every known flag set to true.
        for (String flag : GracePlugin.FLAG_NAMES) {
            plugin.getGraceYml().set(path + ".flags." + flag, true);
        }
        
        plugin.saveGraceYml();
        
        player.sendMessage(plugin.msg("region-created", "%region%", regionName));
        player.sendMessage(ChatColor.GREEN + "Location: " + 
            plugin.formatLocation(min) + " to " + plugin.formatLocation(max));
        player.sendMessage(plugin.msg("region-created-hint"));
        
        // The selection is removed only after a successful save, so the next claim needs both
        // corners selected again.
        plugin.getRegionSelections().remove(uuid);
    }
    
    private void handleDeleteCommand(CommandSender sender, String regionName) {
        if (!sender.hasPermission("grace.delete")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.getGraceYml().contains("regions." + regionName)) {
            sender.sendMessage(plugin.msg("region-not-found", "%region%", regionName));
            return;
        }
        
        // In Bukkit configuration, setting a path to null removes that section with all its
        // children, including coordinates and flags.
        plugin.getGraceYml().set("regions." + regionName, null);
        plugin.saveGraceYml();
        
        sender.sendMessage(plugin.msg("region-deleted", "%region%", regionName));
    }
    
    private void handleListCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.list")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        List<String> regions = getRegionNames();
        
        if (regions.isEmpty()) {
            sender.sendMessage(plugin.msg("region-list-empty"));
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Grace Regions ===");
        for (String region : regions) {
            // A region entry without a world key is listed as "unknown" instead of failing.
            String world = plugin.getGraceYml().getString("regions." + region + ".world", "unknown");
            sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.WHITE + region + 
                ChatColor.GRAY + " (World: " + world + ")");
        }
        sender.sendMessage(ChatColor.GOLD + "=====================");
        sender.sendMessage(ChatColor.GRAY + "Use /grace info <region> for more details.");
    }
    
    private void handleInfoCommand(CommandSender sender, String regionName) {
        if (!sender.hasPermission("grace.info")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.getGraceYml().contains("regions." + regionName)) {
            sender.sendMessage(plugin.msg("region-not-found", "%region%", regionName));
            return;
        }
        
        String basePath = "regions." + regionName;
        String world = plugin.getGraceYml().getString(basePath + ".world", "unknown");
        // getInt returns 0 for a missing key, so a damaged entry shows zeros instead of throwing.
        int minX = plugin.getGraceYml().getInt(basePath + ".min.x");
        int minY = plugin.getGraceYml().getInt(basePath + ".min.y");
        int minZ = plugin.getGraceYml().getInt(basePath + ".min.z");
        int maxX = plugin.getGraceYml().getInt(basePath + ".max.x");
        int maxY = plugin.getGraceYml().getInt(basePath + ".max.y");
        int maxZ = plugin.getGraceYml().getInt(basePath + ".max.z");
        
        sender.sendMessage(ChatColor.GOLD + "=== Region: " + regionName + " ===");
        sender.sendMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + world);
        sender.sendMessage(ChatColor.YELLOW + "Min Corner: " + ChatColor.WHITE + 
            "X:" + minX + " Y:" + minY + " Z:" + minZ);
        sender.sendMessage(ChatColor.YELLOW + "Max Corner: " + ChatColor.WHITE + 
            "X:" + maxX + " Y:" + maxY + " Z:" + maxZ);
        sender.sendMessage(ChatColor.GOLD + "--- Flags ---");
        
        for (String flag : GracePlugin.FLAG_NAMES) {
            // A missing flag reads as true, the same default status uses for global flags.
            boolean enabled = plugin.getGraceYml().getBoolean(basePath + ".flags." + flag, true);
            ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
            sender.sendMessage(ChatColor.YELLOW + flag + ": " + color + enabled);
        }
        
        sender.sendMessage(ChatColor.GOLD + "=========================");
    }
    
    /**
     * Reached from both setflag and the shorthand form. The flag name is lowercased but the region
     * name is used exactly as typed. The flag is validated before the region is checked.
     */
    private void handleRegionFlagCommand(CommandSender sender, String regionName, String flag, String value) {
        if (!sender.hasPermission("grace.flags")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        String flagLower = flag.toLowerCase(Locale.ROOT);
        if (!GracePlugin.FLAG_NAMES.contains(flagLower)) {
            sender.sendMessage(ChatColor.RED + "Invalid flag name: " + flag);
            sender.sendMessage(ChatColor.YELLOW + "Valid flags: " + 
                String.join(", ", GracePlugin.FLAG_NAMES));
            return;
        }
        
        if (!plugin.getGraceYml().contains("regions." + regionName)) {
            sender.sendMessage(plugin.msg("region-not-found", "%region%", regionName));
            sender.sendMessage(ChatColor.YELLOW + "Use /grace list to see all regions.");
            return;
        }
        
        boolean boolValue;
        // Matching ignores case here, while the global flag command lowercases its value first;
        // both accept the same words.
        if (value.equalsIgnoreCase("true")) {
            boolValue = true;
        } else if (value.equalsIgnoreCase("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Value must be 'true' or 'false'.");
            return;
        }
        
        plugin.getGraceYml().set("regions." + regionName + ".flags." + flagLower, boolValue);
        plugin.saveGraceYml();
        
        sender.sendMessage(plugin.msg("region-flag-set", 
            "%region%", regionName, 
            "%flag%", flagLower, 
            "%value%", String.valueOf(boolValue)));
    }
    
    // ===== Personal grace commands =====
    
    private void handleGrantCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.grant")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // getOfflinePlayer(String) always returns an object under the typed name, even one never
        // seen. A target is rejected only when it is neither online nor has played before.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(plugin.msg("player-not-found", "%player%", args[1]));
            return;
        }
        
        // Without a seconds argument, the plugin's per-player duration applies; with one, it must
        // pass tryParseDuration.
        long seconds = plugin.getPerPlayerGraceDuration();
        if (args.length >= 3) {
            Long parsed = tryParseDuration(sender, args[2]);
            if (parsed == null) return;
            seconds = parsed;
        }
        
        plugin.grantPersonalGrace(target.getUniqueId(), seconds);
        sender.sendMessage(plugin.msg("grant-success", "%player%", target.getName(), "%time%", plugin.formatTime(seconds)));
    }
    
    private void handleCheckCommand(CommandSender sender, String playerName) {
        if (!sender.hasPermission("grace.check")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        // Same lookup rule as grant: a name is rejected only if the player is offline and has
        // never joined.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(plugin.msg("player-not-found", "%player%", playerName));
            return;
        }
        
        long remaining = plugin.getPlayerGraceRemaining(target.getUniqueId());
        String status;
        // Completed takes precedence over any remaining time. Otherwise, zero or less means no
        // personal grace, and a positive value such as 90 shows as active with 90 seconds
        // formatted.
        if (plugin.isPersonalGraceCompleted(target.getUniqueId())) {
            status = ChatColor.RED + "COMPLETED";
        } else if (remaining <= 0) {
            sender.sendMessage(plugin.msg("check-none", "%player%", target.getName()));
            return;
        } else {
            status = ChatColor.GREEN + "ACTIVE (" + plugin.formatTime(remaining) + " remaining)";
        }
        
        sender.sendMessage(plugin.msg("check-result", "%player%", target.getName(), "%status%", status));
    }
    
    private void handleResetCommand(CommandSender sender, String playerName) {
        if (!sender.hasPermission("grace.reset")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(plugin.msg("player-not-found", "%player%", playerName));
            return;
        }
        
        // Acts on the UUID, so the player does not need to be online.
        plugin.resetPersonalGrace(target.getUniqueId());
        sender.sendMessage(plugin.msg("reset-success", "%player%", target.getName()));
    }
    
    /**
     * Each line is gated by the same permission node that its subcommand checks, so senders only
     * see commands they can run. The flag list is always appended at the end.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "========== Grace Plugin Help ==========");
        sender.sendMessage(ChatColor.YELLOW + "/grace help" + ChatColor.WHITE + " - Shows this help menu");
        
        if (sender.hasPermission("grace.start")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace start [world] [duration]" + 
                              ChatColor.WHITE + " - Starts the grace period");
        }
        
        if (sender.hasPermission("grace.stop")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace stop [world]" + 
                              ChatColor.WHITE + " - Stops the grace period");
        }
        
        if (sender.hasPermission("grace.extend")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace extend <seconds> [world]" + 
                              ChatColor.WHITE + " - Extend grace period");
        }
        
        if (sender.hasPermission("grace.reduce")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace reduce <seconds> [world]" + 
                              ChatColor.WHITE + " - Reduce grace period");
        }
        
        if (sender.hasPermission("grace.pause")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace pause [world]" + 
                              ChatColor.WHITE + " - Pauses the grace period");
        }
        
        if (sender.hasPermission("grace.resume")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace resume [world]" + 
                              ChatColor.WHITE + " - Resumes the grace period");
        }
        
        if (sender.hasPermission("grace.status")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace status" + 
                              ChatColor.WHITE + " - Shows current grace status and flags");
        }
        
        if (sender.hasPermission("grace.reload")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace reload" + 
                              ChatColor.WHITE + " - Reloads the config files");
        }
        
        if (sender.hasPermission("grace.tools")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace tools" + 
                              ChatColor.WHITE + " - Get region selection tools");
        }
        
        if (sender.hasPermission("grace.gui")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace gui" + 
                              ChatColor.WHITE + " - Open the admin control panel");
        }
        
        if (sender.hasPermission("grace.regions")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace regions" + 
                              ChatColor.WHITE + " - Open the region management panel");
        }
        
        if (sender.hasPermission("grace.claim")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace claim <name>" + 
                              ChatColor.WHITE + " - Create a new region");
        }
        
        if (sender.hasPermission("grace.delete")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace delete <name>" + 
                              ChatColor.WHITE + " - Delete a region");
        }
        
        if (sender.hasPermission("grace.list")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace list" + 
                              ChatColor.WHITE + " - List all regions");
        }
        
        if (sender.hasPermission("grace.info")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace info <name>" + 
                              ChatColor.WHITE + " - Show region details");
        }
        
        if (sender.hasPermission("grace.flags")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace setflag <region> <flag> <true|false>" + 
                              ChatColor.WHITE + " - Set region flag");
        }
        
        if (sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace flag <flag> <true|false>" + 
                              ChatColor.WHITE + " - Set global flag");
        }
        
        if (sender.hasPermission("grace.grant")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace grant <player> [seconds]" + 
                              ChatColor.WHITE + " - Grant personal grace");
        }
        
        if (sender.hasPermission("grace.check")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace check <player>" + 
                              ChatColor.WHITE + " - Check personal grace");
        }
        
        if (sender.hasPermission("grace.reset")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace reset <player>" + 
                              ChatColor.WHITE + " - Reset personal grace");
        }
        
        if (sender.hasPermission("grace.visualize")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace visualize <region>" + 
                              ChatColor.WHITE + " - Toggle region outline");
        }
        
        sender.sendMessage(ChatColor.GOLD + "========================================");
        sender.sendMessage(ChatColor.GRAY + "Flags: " + String.join(", ", GracePlugin.FLAG_NAMES));
    }
    
    /**
     * Uses loc1's world; handleClaimCommand has already made sure both corners are in the same
     * world. Block coordinates are floored integers, so an x of -0.5 becomes -1.
     */
    private Location getMinimumLocation(Location loc1, Location loc2) {
        return new Location(
            loc1.getWorld(),
            Math.min(loc1.getBlockX(), loc2.getBlockX()),
            Math.min(loc1.getBlockY(), loc2.getBlockY()),
            Math.min(loc1.getBlockZ(), loc2.getBlockZ())
        );
    }
    
    /**
     * Takes the larger block coordinate on each axis, the counterpart of getMinimumLocation, and
     * uses loc1's world in the same way.
     */
    private Location getMaximumLocation(Location loc1, Location loc2) {
        return new Location(
            loc1.getWorld(),
            Math.max(loc1.getBlockX(), loc2.getBlockX()),
            Math.max(loc1.getBlockY(), loc2.getBlockY()),
            Math.max(loc1.getBlockZ(), loc2.getBlockZ())
        );
    }
}
