// Stand-in for PlaceholderAPI, so GracePlugin's placeholders resolve here without it:
// the base of a plug-in's set of placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() { return false; }

    /** The value of %identifier_params%, or null to leave it unresolved. */
    public abstract String onPlaceholderRequest(Player player, String params);

    /** False when PlaceholderAPI is not on the server or the identifier is taken. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin api && api.register(this);
    }

    public boolean unregister() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin api && api.unregister(this);
    }
}
