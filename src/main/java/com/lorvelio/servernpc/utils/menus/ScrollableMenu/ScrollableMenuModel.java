/*
 * Holds a menu layout: the inventory size, the slot groups, the item that stands in for page
 * buttons with no page to go to, and the group whose item marks an empty list. ScrollableMenu
 * reads all of these when it builds or refills pages.
 */
package com.lorvelio.servernpc.Utils.Menus.ScrollableMenu;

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
        return slots;
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the first group of the type in the order given to the constructor, or null if none
     * matches; later groups of the same type are not returned here.
     */
    public ScrollableMenuSlot getSlotsByType(ScrollableMenuSlot.SlotType slotType) {
        ScrollableMenuSlot found = null;
        for (ScrollableMenuSlot slot : slots) {
            if (slot.getSlotType() == slotType) {
                found = slot;
                break;
            }
        }
        return found;
    }

    public ItemStack getPageReplace() {
        return pagereplace;
    }

    public ScrollableMenuSlot getNoItemReplace() {
        return noitemreplace;
    }
}
