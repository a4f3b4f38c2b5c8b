// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a tree of settings addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys keep the order they were read or set in. A value of another type than asked for gives the
 * default, except getString, which gives any plain value as text.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    // ===== Paths =====

    /**
     * The section that holds the last key of a dotted path, or null when one on the way is no
     * section; with create, missing sections on the way are made.
     */
    private ConfigurationSection holder(String[] keys, boolean create) {
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.values.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) return null;
                child = new ConfigurationSection();
                section.values.put(keys[i], child);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    /** The value at a dotted path, or null. */
    private Object find(String path) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = holder(keys, false);
        return section == null ? null : section.values.get(keys[keys.length - 1]);
    }

    /** Sets the value at a path, making the sections on the way; null removes the entry. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = holder(keys, value != null);
        if (section == null) return;
        if (value == null) section.values.remove(keys[keys.length - 1]);
        else section.values.put(keys[keys.length - 1], value);
    }

    /** This section's own entries, in order; a child section stays a section. */
    public Map<String, Object> getValues() { return new LinkedHashMap<>(values); }

    public boolean contains(String path) { return find(path) != null; }

    public ConfigurationSection getConfigurationSection(String path) {
        return find(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The keys of this section; deep adds the dotted paths below them. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String below : child.getKeys(true)) keys.add(entry.getKey() + "." + below);
            }
        }
        return keys;
    }

    // ===== Typed values =====

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = find(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        return find(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) {
        return find(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return find(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** The plain values of a list as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (find(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map || item instanceof List)) result.add(item.toString());
            }
        }
        return result;
    }
}
