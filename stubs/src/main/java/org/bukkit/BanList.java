// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a ban list that records each ban.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BanList {

    public enum Type { NAME, IP }

    /** What one addBan recorded; expires is null for a ban with no end. */
    public record Entry(String target, String reason, Date expires, String source) {
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public Entry addBan(String target, String reason, Date expires, String source) {
        Entry entry = new Entry(target, reason, expires, source);
        entries.put(target.toLowerCase(java.util.Locale.ROOT), entry);
        return entry;
    }

    /** Host side: the ban on a name or address, or null. */
    public Entry getBanEntry(String target) {
        return entries.get(target.toLowerCase(java.util.Locale.ROOT));
    }
}
