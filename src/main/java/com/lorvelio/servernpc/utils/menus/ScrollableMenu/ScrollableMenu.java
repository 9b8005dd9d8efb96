/*
 * Builds and refills the Bukkit inventories of a paged menu from an item list and a
 * ScrollableMenuModel. Items are spread in order over the model's first ITEM slot group, one
 * inventory per page. The other slot groups get their own item, except that page-replace items
 * stand in for the previous button on the first page and the next button on the last. getPage
 * hands out pages and records the requested id, and getSlotType reads back a slot's role on a
 * given page.
 */
package com.lorvelio.servernpc.Utils.Menus.ScrollableMenu;

import com.lorvelio.servernpc.Utils.XSeries.XMaterial;

import java.util.ArrayList;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ScrollableMenu {

    private String title;
    private ArrayList<ItemStack> items;
    private ScrollableMenuModel menuModel;
    private int pagesCount;
    private int actualPage;
    private ArrayList<ScrollableMenuPage> pages = new ArrayList<>();

    public ScrollableMenu(String title, ScrollableMenuModel menuModel, ArrayList<ItemStack> items) {
        this.title = title;
        this.menuModel = menuModel;
        this.items = items;
        // Pages are the item count divided by the capacity of the first ITEM group, rounded up.
        // For example, 10 items over 7 slots give 10 / 7 = 1, plus one for the remainder 3, so 2
        // pages.
        this.pagesCount = (this.items.size() / this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length);
        if (this.items.size() % this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length > 0) {
            pagesCount += 1;
        }
        // An empty list still gets one page, so getPage always has a page to return.
        if (pagesCount == 0) {
            pagesCount = 1;
        }

        ArrayList<ItemStack> itemsCopy = (ArrayList<ItemStack>) items.clone();
        int itemid = 0;
        for (int i1 = 0; i1 < pagesCount; i1++) {
            Inventory pageinv = createPageInventory();
            for (int item : menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots()) {
                // itemid carries over between pages, so with 7 item slots the second page starts
                // at item 7.
                if (!(itemid >= itemsCopy.size())) {
                    pageinv.setItem(item, itemsCopy.get(itemid));
                    itemid++;
                } else {
                    break;
                }
            }
            // With no items, each page shows the no-item group's item in the first slot of that
            // group.
            if (this.items.isEmpty()) {
                pageinv.setItem(getMenuModel().getNoItemReplace().getSlots()[0], getMenuModel().getNoItemReplace().getItem());
            }

            for (ScrollableMenuSlot slot : menuModel.getSlots()) {
                if (slot.getSlotType() != ScrollableMenuSlot.SlotType.ITEM) {
                    // A single page is both first and last, so both its previous and next buttons
                    // are replaced.
                    if (i1 == 0 && slot.getSlotType() == ScrollableMenuSlot.SlotType.PREVIOUS_PAGE) {
                        for (int item : slot.getSlots()) {
                            pageinv.setItem(item, this.menuModel.getPageReplace());
                        }
                    } else if (i1 == pagesCount - 1 && slot.getSlotType() == ScrollableMenuSlot.SlotType.NEXT_PAGE) {
                        for (int item : slot.getSlots()) {
                            pageinv.setItem(item, this.menuModel.getPageReplace());
                        }
                    } else {
                        for (int item : slot.getSlots()) {
                            pageinv.setItem(item, slot.getItem());
                        }
                    }
                }
            }

            ScrollableMenuPage menuPage = new ScrollableMenuPage(i1, pageinv);
            pages.add(menuPage);
        }
    }

    public void updateItems(ArrayList<ItemStack> items) {
        boolean clear = false;
        // A shorter list, or a change from empty to non-empty, sets every ITEM slot to air first,
        // which removes leftover items and the placeholder when it sits in those slots. A list
        // that is at least as long needs no clearing, because its items overwrite every slot the
        // old list filled.
        if (this.items.size() > items.size() || (this.items.isEmpty() && !items.isEmpty())) {
            clear = true;
        }

        this.items = items;
        this.pagesCount = (this.items.size() / this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length);
        if (this.items.size() % this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length > 0) {
            pagesCount += 1;
        }
        if (pagesCount == 0) {
            pagesCount = 1;
        }

        ArrayList<ItemStack> itemsCopy = (ArrayList<ItemStack>) items.clone();
        int itemid = 0;
        // Existing pages are refilled and the pages a longer list needs are added; none are
        // removed, so pagesCount may be less than pages.size().
        while (pages.size() < pagesCount) {
            pages.add(new ScrollableMenuPage(pages.size(), createPageInventory()));
        }
        for (ScrollableMenuPage page : pages) {
            Inventory pageinv = page.getInventory();

            // Clearing runs on each page, including pages beyond the new page count, so those
            // pages lose their old items.
            if (clear) {
                for (int i : menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots()) {
                    pageinv.setItem(i, XMaterial.AIR.parseItem());
                }
            }

            for (int item : menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots()) {
                if (!(itemid >= itemsCopy.size())) {
                    pageinv.setItem(item, itemsCopy.get(itemid));
                    itemid++;
                } else {
                    break;
                }
            }
            if (this.items.isEmpty()) {
                pageinv.setItem(getMenuModel().getNoItemReplace().getSlots()[0], getMenuModel().getNoItemReplace().getItem());
            }
            for (ScrollableMenuSlot slot : menuModel.getSlots()) {
                if (slot.getSlotType() != ScrollableMenuSlot.SlotType.ITEM) {
                    // Page ids are compared with the new pagesCount, so after a change in size the
                    // buttons of the new last page are replaced.
                    if (page.getPageId() == 0 && slot.getSlotType() == ScrollableMenuSlot.SlotType.PREVIOUS_PAGE) {
                        for (int item : slot.getSlots()) {
                            pageinv.setItem(item, menuModel.getPageReplace());
                        }
                    } else if (page.getPageId() == pagesCount - 1 && slot.getSlotType() == ScrollableMenuSlot.SlotType.NEXT_PAGE) {
                        for (int item : slot.getSlots()) {
                            pageinv.setItem(item, menuModel.getPageReplace());
                        }
                    } else {
                        for (int item : slot.getSlots()) {
                            pageinv.setItem(item, slot.getItem());
                        }
                    }
                }
            }
        }
    }

    private Inventory createPageInventory() {
        // Titles longer than 32 characters are cut, so a 40-character title keeps its first 32.
        return Bukkit.createInventory(null, this.menuModel.getSize(), this.title.substring(0, Math.min(32, this.title.length())));
    }

    public ScrollableMenuPage getPage(int i) {
        // The id is stored even when it is past the last page.
        this.actualPage = i;
        // Out-of-range page ids fall back to the last page
        if (i >= pages.size()) {
            return pages.get(pages.size() - 1);
        } else {
            return pages.get(i);
        }
    }

    /**
     * Returns the role of a raw slot on a page. The first group listing the slot decides, and a
     * slot in no group gives null. Navigation slots that show the page-replace item count as
     * DECORATION, and item slots count as DECORATION while the list is empty. Because it calls
     * getPage, it also moves actualPage to pageid.
     */
    public ScrollableMenuSlot.SlotType getSlotType(int slot, int pageid) {
        ScrollableMenuSlot.SlotType slotType = null;
        for (ScrollableMenuSlot mslot : getMenuModel().getSlots()) {
            for (int slotid : mslot.getSlots()) {
                if (slotid == slot) {
                    if (mslot.getSlotType() == ScrollableMenuSlot.SlotType.NEXT_PAGE || mslot.getSlotType() == ScrollableMenuSlot.SlotType.PREVIOUS_PAGE) {
                        // Objects.equals also covers an empty slot, whose item is null.
                        if (Objects.equals(getPage(pageid).getInventory().getItem(slotid), getMenuModel().getPageReplace())) {
                            return ScrollableMenuSlot.SlotType.DECORATION;
                        }
                    }
                    if (mslot.getSlotType() == ScrollableMenuSlot.SlotType.ITEM && items.isEmpty()) {
                        return ScrollableMenuSlot.SlotType.DECORATION;
                    }
                    return mslot.getSlotType();
                }
            }
        }
        return slotType;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ItemStack> getItems() {
        return items;
    }

    public ScrollableMenuModel getMenuModel() {
        return menuModel;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public int getActualPage() {
        return actualPage;
    }

    public ArrayList<ScrollableMenuPage> getPages() {
        return pages;
    }
}
