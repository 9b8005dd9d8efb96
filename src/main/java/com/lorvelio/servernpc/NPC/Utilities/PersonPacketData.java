/*
 * Maps each supported server version to four fixed values: a world name string, a skin type
 * number, a skin byte and a glowing string. The getters only read these fields, and nothing
 * changes them after construction.
 */
package com.lorvelio.servernpc.NPC.Utilities;

public enum PersonPacketData {
    // World Name, Skin Type, Skin Byte, glowing
    v1_8("World", 12, (byte) 0x80, "NA"),
    v1_9("World", 12, (byte) 0xFF, "f"),
    v1_10("World", 13, (byte) 0xFF, "g"),
    v1_11("World", 13, (byte) 0xFF, "g"),
    v1_12("World", 13, (byte) 0xFF, "g"),
    v1_13("World", 13, (byte) 0xFF, "h"),
    v1_14("WorldServer", 15, (byte) 0x7F, "h"),
    v1_15("WorldServer", 16, (byte) 0x7F, "h"),
    v1_16("WorldServer", 16, (byte) 0x7F, "i");
    private String worldName;
    private int skinType;
    /**
     * Typed Object although every constant passes a byte, so callers receive a boxed Byte.
     */
    private Object skinByte;
    private String glowing;

    PersonPacketData(String worldName, int skinType, Object skinByte, String glowing) {
        this.worldName = worldName;
        this.skinType = skinType;
        this.skinByte = skinByte;
        this.glowing = glowing;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getSkinType() {
        return skinType;
    }

    public Object getSkinByte() {
        return skinByte;
    }

    public String getGlowing() {
        return glowing;
    }
}
