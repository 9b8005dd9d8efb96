// Stand-in for the internals of a 1.20.6 server: equipment slots; a(name) finds one by its
// lower-case name.
package net.minecraft.world.entity;

public enum EnumItemSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;

    public static EnumItemSlot a(String name) {
        for (EnumItemSlot slot : values()) {
            if (slot.name().toLowerCase().equals(name)) return slot;
        }
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
}
