/*
 * Names a group of inventory slots that share one role and one item. ScrollableMenu fills ITEM
 * groups from its list and puts the group item in the other groups' slots, except unusable page
 * buttons.
 */
package com.lorvelio.servernpc.utils.menus.paginated;

import org.bukkit.inventory.ItemStack;

public class ScrollableMenuSlot {

    public enum SlotType {
        DECORATION, NEXT_PAGE, PREVIOUS_PAGE, ITEM, CUSTOM
    }

    private SlotType type;
    private int[] slots;
    private ItemStack item;

    public ScrollableMenuSlot(SlotType type, ItemStack item, int... slots) {
        this.type = type;
        this.slots = slots;
        this.item = item;
    }

    public int[] getSlots() {
        return slots;
    }

    public ItemStack getItem() {
        return item;
    }

    public SlotType getSlotType() {
        return this.type;
    }
}
