/*
 * Gives each of the seven villager type constants one XMaterial, such as SAND for DESERT and
 * LILY_PAD for SWAMP, read through getMaterial.
 */
package com.lorvelio.servernpc.utils.enums;

import com.cryptomorin.xseries.XMaterial;

public enum VillagerTypes {
    DESERT(XMaterial.SAND),
    JUNGLE(XMaterial.JUNGLE_WOOD),
    PLAINS(XMaterial.OAK_WOOD),
    SAVANNA(XMaterial.ACACIA_WOOD),
    SNOW(XMaterial.SNOW_BLOCK),
    SWAMP(XMaterial.LILY_PAD),
    TAIGA(XMaterial.SPRUCE_WOOD);

    private final XMaterial material;

    public XMaterial getMaterial() {
        return material;

    }

    VillagerTypes(XMaterial material) {
        this.material = material;
    }
}
