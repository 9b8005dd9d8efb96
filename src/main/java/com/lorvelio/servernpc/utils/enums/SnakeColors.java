/*
 * Links each Bukkit chat colour, RESET included, to an item material and a permission node; the
 * three getters expose these values for each of the seventeen constants.
 */
package com.lorvelio.servernpc.utils.enums;

import com.cryptomorin.xseries.XMaterial;

import org.bukkit.ChatColor;

public enum SnakeColors {
    /**
     * Materials do not always share the colour's name: BLACK uses an ink sac, DARK_BLUE lapis,
     * GOLD orange dye, GREEN lime dye, RED pink dye and RESET a barrier.
     */
    BLACK(ChatColor.BLACK, XMaterial.INK_SAC, "npc.glow.black"),
    DARK_BLUE(ChatColor.DARK_BLUE, XMaterial.LAPIS_LAZULI, "npc.glow.dark_blue"),
    DARK_GREEN(ChatColor.DARK_GREEN, XMaterial.GREEN_DYE, "npc.glow.dark_green"),
    DARK_AQUA(ChatColor.DARK_AQUA, XMaterial.CYAN_DYE, "npc.glow.dark_aqua"),
    DARK_RED(ChatColor.DARK_RED, XMaterial.RED_DYE, "npc.glow.dark_red"),
    DARK_PURPLE(ChatColor.DARK_PURPLE, XMaterial.PURPLE_DYE, "npc.glow.dark_purple"),
    GOLD(ChatColor.GOLD, XMaterial.ORANGE_DYE, "npc.glow.gold"),
    GRAY(ChatColor.GRAY, XMaterial.LIGHT_GRAY_DYE, "npc.glow.gray"),
    DARK_GRAY(ChatColor.DARK_GRAY, XMaterial.GRAY_DYE, "npc.glow.dark_gray"),
    BLUE(ChatColor.BLUE, XMaterial.BLUE_DYE, "npc.glow.blue"),
    GREEN(ChatColor.GREEN, XMaterial.LIME_DYE, "npc.glow.green"),
    AQUA(ChatColor.AQUA, XMaterial.LIGHT_BLUE_DYE, "npc.glow.aqua"),
    RED(ChatColor.RED, XMaterial.PINK_DYE, "npc.glow.red"),
    LIGHT_PURPLE(ChatColor.LIGHT_PURPLE, XMaterial.MAGENTA_DYE, "npc.glow.light_purple"),
    YELLOW(ChatColor.YELLOW, XMaterial.YELLOW_DYE, "npc.glow.yellow"),
    WHITE(ChatColor.WHITE, XMaterial.WHITE_DYE, "npc.glow.white"),
    RESET(ChatColor.RESET, XMaterial.BARRIER, "npc.glow.reset");

    private final ChatColor chatColor;
    private final XMaterial material;
    /**
     * Each node is "npc.glow." followed by the constant name in lowercase, so DARK_AQUA gives
     * npc.glow.dark_aqua.
     */
    private final String perm;

    SnakeColors(ChatColor chatColor, XMaterial material, String perm) {
        this.chatColor = chatColor;
        this.material = material;
        this.perm = perm;
    }

    public ChatColor getChatColor() {
        return chatColor;
    }

    public XMaterial getMaterial() {
        return material;
    }

    public String getPerm() {
        return perm;
    }
}
