/*
 * Holds an NPC's glow options and converts them to and from the flat map used by Bukkit
 * configuration serialization, under the keys "Enabled", "Need Perms" and "Glowing Color".
 * getColor picks the colour to show a given player, and it checks SnakeColors permissions only
 * when byPerms is set.
 */
package com.lorvelio.npcapi.settings.sub;

import com.lorvelio.servernpc.utils.enums.SnakeColors;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.ChatColor;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
public class GlowingSettings implements ConfigurationSerializable {

    public GlowingSettings() {
        this(false, false, ChatColor.AQUA);
    }

    public static GlowingSettings empty() {
        return new GlowingSettings();
    }

    public static GlowingSettings deserialize(Map<String, Object> section) {

        // Missing keys fall back to off, off and AQUA. A colour name that is not a ChatColor
        // constant makes valueOf throw IllegalArgumentException.
        return new GlowingSettings(
                ((Boolean) section.getOrDefault("Enabled", false)),
                ((Boolean) section.getOrDefault("Need Perms", false)),
                ChatColor.valueOf((String) section.getOrDefault("Glowing Color", ChatColor.AQUA.name()))
        );
    }

    // The first permission-based color the player has wins
    public ChatColor getColor(Player player) {
        ChatColor color = this.getGlowingColor();
        if (this.isByPerms())
            for (SnakeColors colors : SnakeColors.values())
                if (player.hasPermission(colors.getPerm()))
                    return colors.getChatColor();

        return color;
    }

    /**
     * The field order sets the all-args constructor's parameter order, which both the no-arg
     * constructor and deserialize rely on.
     */
    private boolean glowing, byPerms;
    private ChatColor glowingColor;

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("Enabled", this.isGlowing());
        map.put("Need Perms", this.isByPerms());
        map.put("Glowing Color", this.getGlowingColor().name());
        return map;
    }
}
