// Stand-in for the PlaceholderAPI plug-in's API: fills %player_name% and %player_uuid% for a
// player; other placeholders stay as written.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    public static String setPlaceholders(Player player, String text) {
        // A null player leaves the text unchanged here; PlaceholderAPI still fills placeholders
        // that need no player.
        if (text == null || player == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = switch (matcher.group(1).toLowerCase()) {
                case "player_name" -> player.getName();
                case "player_uuid" -> player.getUniqueId().toString();
                default -> matcher.group();
            };
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(out).toString();
    }

    public static boolean containsPlaceholders(String text) {
        return text != null && PLACEHOLDER.matcher(text).find();
    }
}
