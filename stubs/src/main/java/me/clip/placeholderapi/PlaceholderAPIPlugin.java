// Stand-in for PlaceholderAPI, so GracePlugin's placeholders resolve here without it:
// the plug-in named "PlaceholderAPI", holding the registered expansions.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.Plugin;

public class PlaceholderAPIPlugin implements Plugin {

    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    @Override
    public String getName() { return "PlaceholderAPI"; }

    /** Identifiers match without regard to case; a taken identifier is refused. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
