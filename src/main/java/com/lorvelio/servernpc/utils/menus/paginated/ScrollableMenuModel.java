/*
 * Holds the layout that all pages of a ScrollableMenu share: inventory size, slot groups, the
 * filler item for unusable page buttons, and the group used when there are no items.
 */
package com.lorvelio.servernpc.utils.menus.paginated;

import org.bukkit.inventory.ItemStack;

public class ScrollableMenuModel {

    private int size;
    private ScrollableMenuSlot[] slots;
    private ItemStack pagereplace;
    private ScrollableMenuSlot noitemreplace;

    public ScrollableMenuModel(int size, ItemStack pagereplace, ScrollableMenuSlot noitemreplace, ScrollableMenuSlot... slots) {
        this.slots = slots;
        this.size = size;
        this.pagereplace = pagereplace;
        this.noitemreplace = noitemreplace;
    }

    public ScrollableMenuSlot[] getSlots() {
        return this.slots;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Returns the first group with the given type, or null when none has it; later groups of the
     * same type are ignored.
     */
    public ScrollableMenuSlot getSlotsByType(ScrollableMenuSlot.SlotType type) {
        ScrollableMenuSlot menuSlot = null;
        for (ScrollableMenuSlot slot : this.slots) {
            if (slot.getSlotType() == type) {
                menuSlot = slot;
                break;
            }
        }
        return menuSlot;
    }

    public ItemStack getPageReplace() {
        return this.pagereplace;
    }

    public ScrollableMenuSlot getNoItemReplace() {
        return this.noitemreplace;
    }
}
