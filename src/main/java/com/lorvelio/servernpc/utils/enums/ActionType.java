/*
 * Lists the action kinds, each with a short alias and the item material shown for it; findAction
 * resolves user input to a constant, and toStringList formats the names for messages.
 */
package com.lorvelio.servernpc.utils.enums;

import com.cryptomorin.xseries.XMaterial;

import lombok.Getter;
import org.bukkit.Material;

@Getter
public enum ActionType {
    SPIGOT_CMD("cmd", XMaterial.COMMAND_BLOCK.parseMaterial()),
    BUNGEE_CMD("bgcmd", XMaterial.PISTON.parseMaterial()),
    BUNGEE_SEND("server", XMaterial.COMPASS.parseMaterial()),
    MERCHANT("merchant", XMaterial.EMERALD.parseMaterial()),
    PLAYER_MSG("msg", XMaterial.WRITTEN_BOOK.parseMaterial()),
    PLAYER_SOUND("sound", XMaterial.NOTE_BLOCK.parseMaterial()),
    WAIT("wait", XMaterial.CLOCK.parseMaterial()),
    LABY_EMOTE("labyEmote", XMaterial.ARMOR_STAND.parseMaterial()),
    UPDATE("UPDATE", XMaterial.REDSTONE.parseMaterial());

    /**
     * Alias that findAction matches, ignoring case, when the constant name does not match, so
     * "bgcmd" resolves to BUNGEE_CMD.
     */
    final String legacyName;
    final Material itemMaterial;

    ActionType(String legacyName, Material itemMaterial) {
        this.legacyName = legacyName;
        this.itemMaterial = itemMaterial;
    }

    public static ActionType findAction(String arg) {
        ActionType action = null;
        // Any failure here, including the NullPointerException from a null arg, falls through to
        // the alias scan; a null or unknown input ends with null.
        try {
            action = ActionType.valueOf(arg.toUpperCase());
        } catch (Exception ignore) {
            for (ActionType value : ActionType.values()) {
                if (value.getLegacyName().equalsIgnoreCase(arg)) {
                    return value;
                }
            }
        }
        return action;
    }

    public static String toStringList() {
        StringBuilder builder = new StringBuilder();
        for (ActionType value : ActionType.values()) {
            builder.append(value.name()).append(", ");
        }
        // Cuts the trailing ", " so the result reads "SPIGOT_CMD, BUNGEE_CMD, ..., UPDATE".
        return builder.substring(0, builder.length() - 2);
    }
}
