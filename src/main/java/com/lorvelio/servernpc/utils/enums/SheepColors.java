/*
 * Pairs each of the sixteen Bukkit dye colours with the XSeries wool material of the same colour;
 * the two getters expose each half of the pair.
 */
package com.lorvelio.servernpc.utils.enums;

import com.cryptomorin.xseries.XMaterial;

import org.bukkit.DyeColor;

public enum SheepColors {
    WHITE(DyeColor.WHITE, XMaterial.WHITE_WOOL),
    ORANGE(DyeColor.ORANGE, XMaterial.ORANGE_WOOL),
    MAGENTA(DyeColor.MAGENTA, XMaterial.MAGENTA_WOOL),
    LIGHT_BLUE(DyeColor.LIGHT_BLUE, XMaterial.LIGHT_BLUE_WOOL),
    YELLOW(DyeColor.YELLOW, XMaterial.YELLOW_WOOL),
    LIME(DyeColor.LIME, XMaterial.LIME_WOOL),
    PINK(DyeColor.PINK, XMaterial.PINK_WOOL),
    GRAY(DyeColor.GRAY, XMaterial.GRAY_WOOL),
    LIGHT_GRAY(DyeColor.LIGHT_GRAY, XMaterial.LIGHT_GRAY_WOOL),
    CYAN(DyeColor.CYAN, XMaterial.CYAN_WOOL),
    PURPLE(DyeColor.PURPLE, XMaterial.PURPLE_WOOL),
    BLUE(DyeColor.BLUE, XMaterial.BLUE_WOOL),
    BROWN(DyeColor.BROWN, XMaterial.BROWN_WOOL),
    GREEN(DyeColor.GREEN, XMaterial.GREEN_WOOL),
    RED(DyeColor.RED, XMaterial.RED_WOOL),
    BLACK(DyeColor.BLACK, XMaterial.BLACK_WOOL);

    /**
     * Bukkit colour value, matched by name to the constant.
     */
    private final DyeColor dyeColor;
    /**
     * Kept as an XSeries material, unlike ActionType, which stores a resolved Bukkit Material.
     */
    private final XMaterial material;

    SheepColors(DyeColor dyeColor, XMaterial material) {
        this.dyeColor = dyeColor;
        this.material = material;
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    public XMaterial getMaterial() {
        return material;
    }
}
