/*
 * Describes a group of inventory slots that share one role and one display item; ScrollableMenu
 * places the item in every listed slot.
 */
package com.lorvelio.servernpc.Utils.Menus.ScrollableMenu;

import org.bukkit.inventory.ItemStack;

public class ScrollableMenuSlot {

    private SlotType type;
    private int[] slots;
    private ItemStack item;

    public ScrollableMenuSlot(SlotType type, ItemStack item, int... slot) {
        this.type = type;
        this.slots = slot;
        this.item = item;
    }

    public int[] getSlots() {
        return slots;
    }

    public ItemStack getItem() {
        return item;
    }

    public SlotType getSlotType() {
        return type;
    }

    /**
     * DECORATION and CUSTOM groups are filled with their own item the same way; ScrollableMenu
     * handles only ITEM, NEXT_PAGE and PREVIOUS_PAGE specially.
     */
    public enum SlotType {
        DECORATION, NEXT_PAGE, PREVIOUS_PAGE, ITEM, CUSTOM;
    }
}
