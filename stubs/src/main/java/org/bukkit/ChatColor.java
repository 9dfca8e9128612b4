// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit;

/** The chat colours the plugin uses; each prints as the section sign followed by its code. */
public enum ChatColor {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnor";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    /** Turns every altColorChar that is followed by a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
