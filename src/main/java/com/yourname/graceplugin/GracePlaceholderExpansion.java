/*
 * Resolves PlaceholderAPI placeholders under the "grace" identifier by reading grace-period state
 * from the plugin. Global parameters are matched first and answered without a player.
 * Player-specific parameters follow and need a non-null player. Returning null leaves any
 * unmatched or unanswerable parameter unresolved.
 */
package com.yourname.graceplugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GracePlaceholderExpansion extends PlaceholderExpansion {
    
    /**
     * Sole source of grace state; every answer is read live from it on each request.
     */
    private final GracePlugin plugin;
    
    public GracePlaceholderExpansion(GracePlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public @NotNull String getIdentifier() {
        return "grace";
    }
    
    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }
    
    @Override
    public @NotNull String getVersion() {
        return "1.0.9";
    }
    
    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads.
        return true;
    }
    
    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // Placeholders globaux (ne nécessitent pas de joueur)
        if (params.equalsIgnoreCase("active")) {
            return String.valueOf(plugin.isGraceActive());
        }
        
        if (params.equalsIgnoreCase("paused")) {
            return String.valueOf(plugin.isGracePaused());
        }
        
        if (params.equalsIgnoreCase("remaining")) {
            if (!plugin.isGraceActive()) {
                return "0";
            }
            // The end time is in milliseconds, and integer division truncates toward zero: 90,500
            // ms left gives 90 seconds. A past end time gives a negative number, which the next
            // line clamps to zero.
            long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
            return String.valueOf(Math.max(0, remaining));
        }
        
        if (params.equalsIgnoreCase("remaining_formatted")) {
            if (!plugin.isGraceActive()) {
                return "N/A";
            }
            long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
            return plugin.formatTime(Math.max(0, remaining));
        }
        
        if (params.equalsIgnoreCase("remaining_short")) {
            if (!plugin.isGraceActive()) {
                return "00:00";
            }
            long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
            remaining = Math.max(0, remaining);
            long minutes = remaining / 60;
            long seconds = remaining % 60;
            // Minutes are not wrapped into hours: 125 seconds gives "02:05", and 3725 seconds
            // gives "62:05".
            return String.format("%02d:%02d", minutes, seconds);
        }
        
        // Placeholders pour joueur spécifique
        if (player == null) {
            // Every check from here on reads the player, so a request without one stops here.
            return null;
        }
        
        if (params.equalsIgnoreCase("player_active")) {
            return String.valueOf(plugin.isGraceActiveForPlayer(player));
        }
        
        if (params.equalsIgnoreCase("player_remaining")) {
            // Returned as the plugin gives it, with no clamping, unlike the global "remaining"
            // value.
            long remaining = plugin.getPlayerGraceRemaining(player);
            return String.valueOf(remaining);
        }
        
        if (params.equalsIgnoreCase("player_remaining_formatted")) {
            long remaining = plugin.getPlayerGraceRemaining(player);
            // A value of zero or less is treated as having no personal grace.
            if (remaining <= 0) {
                return "N/A";
            }
            return plugin.formatTime(remaining);
        }
        
        if (params.equalsIgnoreCase("player_remaining_short")) {
            long remaining = plugin.getPlayerGraceRemaining(player);
            if (remaining <= 0) {
                return "00:00";
            }
            long minutes = remaining / 60;
            long seconds = remaining % 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
        
        if (params.equalsIgnoreCase("region")) {
            return plugin.getPlayerCurrentRegion(player);
        }
        
        if (params.equalsIgnoreCase("world_grace_enabled")) {
            return String.valueOf(plugin.isGraceEnabledForWorld(player.getWorld().getName()));
        }
        
        // Placeholders : %grace_flag_FLAGNAME%
        // Retourne la valeur globale du flag
        if (params.startsWith("flag_")) {
            // For example, "flag_pvp" becomes "pvp". Unlike the other checks, the "flag_" prefix
            // match is case-sensitive, and the flag name must appear in FLAG_NAMES exactly as
            // written.
            String flagName = params.substring(5); // Enlève "flag_"
            if (!GracePlugin.FLAG_NAMES.contains(flagName)) {
                return null;
            }
            return String.valueOf(plugin.isGlobalFlagEnabled(flagName));
        }
        
        return null;
    }
}
