// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// the colours GracePlugin names, and the translation of its &-codes.
package org.bukkit;

public enum ChatColor {
    BLUE('9'), DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    /** The section sign that starts every colour or format code in chat text. */
    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[]{COLOR_CHAR, code});
    }

    /**
     * Replaces altChar by the section sign wherever a colour or format code follows it, so
     * "&aHi" becomes green "Hi". An altChar before anything else stays as typed.
     */
    public static String translateAlternateColorCodes(char altChar, String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i + 1 < out.length(); i++) {
            char next = Character.toLowerCase(out.charAt(i + 1));
            if (out.charAt(i) == altChar && CODES.indexOf(next) >= 0) {
                out.setCharAt(i, COLOR_CHAR);
                out.setCharAt(i + 1, next);
            }
        }
        return out.toString();
    }
}
