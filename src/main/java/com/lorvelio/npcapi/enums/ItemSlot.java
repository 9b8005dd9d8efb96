package com.lorvelio.npcapi.enums;

/**
 * The equipment slots of an NPC. Each name is the game's own slot name in capitals, so its lower
 * case finds the game slot.
 */
public enum ItemSlot {
    HELMET("HEAD"),
    CHEST_PLATE("CHEST"),
    LEGGINGS("LEGS"),
    BOOTS("FEET"),
    HAND("MAINHAND"),
    OFF_HAND("OFFHAND");

    /**
     * This shadows Enum.name(). getName() gives the game slot, name() the constant, e.g. HAND
     * gives "MAINHAND".
     */
    private final String name;

    ItemSlot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
