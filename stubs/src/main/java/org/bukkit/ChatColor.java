// Stand-in for Bukkit's ChatColor: the colour codes the plug-in uses.
package org.bukkit;

public class ChatColor {
    public static final String AQUA = "\u00a7b", GREEN = "\u00a7a", RED = "\u00a7c", WHITE = "\u00a7f", YELLOW = "\u00a7e";

    public static String stripColor(String text) {
        // Strips § plus any character; Bukkit strips only valid codes.
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
