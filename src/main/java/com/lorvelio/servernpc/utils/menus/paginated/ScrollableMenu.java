/*
 * Spreads a list of items over one inventory per page, all built from a ScrollableMenuModel. The
 * slots of the model's first ITEM group are filled in order, page after page. The other groups are
 * drawn on every page, but on the first page the previous-page button shows the model's filler
 * item, and so does the next-page button on the last page. updateItems refills the existing
 * inventories in place and appends pages as needed. getPage both returns a page and records it as
 * the actual page that getSlotType and ScrollMenu use.
 */
package com.lorvelio.servernpc.utils.menus.paginated;

import com.cryptomorin.xseries.XMaterial;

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
    /**
     * The index last passed to getPage, kept even when that index was clamped to the last page.
     */
    private int actualPage;
    private ArrayList<ScrollableMenuPage> pages = new ArrayList<>();

    public ScrollableMenu(String title, ScrollableMenuModel menuModel, ArrayList<ItemStack> items) {
        this.title = title;
        this.menuModel = menuModel;
        this.items = items;

        // Ceiling division of the item count by the number of ITEM slots. With 28 slots, 45 items
        // give 45 / 28 = 1, plus 1 for the remainder of 17, so 2 pages. The model must hold an
        // ITEM group with at least one slot, because this divides by its length.
        this.pagesCount = items.size() / this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length;

        if (items.size() % this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length > 0) {
            this.pagesCount++;
        }

        // An empty list still gets one page, which shows the no-item item.
        if (pagesCount == 0) {
            this.pagesCount = 1;
        }

        ArrayList<ItemStack> internalitems = (ArrayList<ItemStack>) items.clone();

        // itemPos carries on across pages, so each page takes the next run of items, and the last
        // page may leave ITEM slots empty.
        int itemPos = 0;

        for (int pageIndex = 0; pageIndex < this.pagesCount; pageIndex++) {
            Inventory inventory = createPageInventory();

            for (int slot : menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots()) {
                if (itemPos >= internalitems.size()) {
                    break;
                }
                inventory.setItem(slot, internalitems.get(itemPos));
                itemPos++;
            }

            if (this.items.isEmpty()) {
                // Only the first slot of the no-item group receives its item.
                inventory.setItem(this.getMenuModel().getNoItemReplace().getSlots()[0], this.getMenuModel().getNoItemReplace().getItem());
            }

            for (ScrollableMenuSlot slots : menuModel.getSlots()) {
                if (slots.getSlotType() != ScrollableMenuSlot.SlotType.ITEM) {
                    // With a single page both checks match page 0, so both page buttons show the
                    // filler item.
                    if (pageIndex == 0 && slots.getSlotType() == ScrollableMenuSlot.SlotType.PREVIOUS_PAGE) {
                        for (int i : slots.getSlots()) {
                            inventory.setItem(i, this.menuModel.getPageReplace());
                        }
                    } else if (pageIndex == this.pagesCount - 1 && slots.getSlotType() == ScrollableMenuSlot.SlotType.NEXT_PAGE) {
                        for (int i : slots.getSlots()) {
                            inventory.setItem(i, this.menuModel.getPageReplace());
                        }
                    } else {
                        // Decoration and custom groups, and page buttons that lead somewhere, take
                        // their group's own item.
                        for (int i : slots.getSlots()) {
                            inventory.setItem(i, slots.getItem());
                        }
                    }
                }
            }

            ScrollableMenuPage page = new ScrollableMenuPage(pageIndex, inventory);
            this.pages.add(page);
        }

    }

    /**
     * Refills the pages, adding the pages that a longer list needs.
     */
    public void updateItems(ArrayList<ItemStack> items) {

        boolean removeUnused = false;

        // Item slots are cleared before refilling only when the list shrinks or goes from empty to
        // non-empty. Otherwise the new items overwrite the old ones slot by slot.
        if (this.items.size() > items.size() || (this.items.isEmpty() && !items.isEmpty())) {
            removeUnused = true;
        }
        this.items = items;

        this.pagesCount = items.size() / menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length;

        if (items.size() % menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots().length > 0) {
            this.pagesCount++;
        }

        if (pagesCount == 0) {
            this.pagesCount = 1;
        }

        ArrayList<ItemStack> internalitems = (ArrayList<ItemStack>) items.clone();

        // Pages are only appended, never removed. After a shrink the list can hold more pages than
        // pagesCount; the loop below clears their item slots and gives their buttons the group
        // items.
        while (this.pages.size() < this.pagesCount) {
            this.pages.add(new ScrollableMenuPage(this.pages.size(), createPageInventory()));
        }

        int itempos = 0;

        for (ScrollableMenuPage page : this.pages) {
            Inventory inventory = page.getInventory();

            if (removeUnused) {
                for (int slot : this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots()) {
                    inventory.setItem(slot, XMaterial.AIR.parseItem());
                }
            }

            for (int i : this.menuModel.getSlotsByType(ScrollableMenuSlot.SlotType.ITEM).getSlots()) {
                if (itempos >= internalitems.size()) {
                    break;
                }
                inventory.setItem(i, internalitems.get(itempos));
                itempos++;
            }

            if (this.items.isEmpty()) {
                inventory.setItem(this.getMenuModel().getNoItemReplace().getSlots()[0], this.getMenuModel().getNoItemReplace().getItem());
            }

            for (ScrollableMenuSlot slots : this.menuModel.getSlots()) {
                if (slots.getSlotType() != ScrollableMenuSlot.SlotType.ITEM) {
                    // Page ids equal their index in pages, since each page is created with the
                    // loop index or the list's size.
                    if (page.getPageId() == 0 && slots.getSlotType() == ScrollableMenuSlot.SlotType.PREVIOUS_PAGE) {
                        for (int i : slots.getSlots()) {
                            inventory.setItem(i, this.menuModel.getPageReplace());
                        }
                    } else if (page.getPageId() == this.pagesCount - 1 && slots.getSlotType() == ScrollableMenuSlot.SlotType.NEXT_PAGE) {
                        for (int i : slots.getSlots()) {
                            inventory.setItem(i, this.menuModel.getPageReplace());
                        }
                    } else {
                        for (int i : slots.getSlots()) {
                            inventory.setItem(i, slots.getItem());
                        }
                    }
                }
            }
        }
    }

    private Inventory createPageInventory() {
        // Titles are cut to their first 32 characters.
        return Bukkit.createInventory(null, this.menuModel.getSize(), this.title.substring(0, Math.min(32, this.title.length())));
    }

    /**
     * Records the requested index as the actual page and then clamps it. An index past the end
     * returns the last page, and a negative index throws.
     */
    public ScrollableMenuPage getPage(int page) {
        this.actualPage = page;
        if (page >= this.pages.size()) {
            return this.pages.get(this.pages.size() - 1);
        }
        return this.pages.get(page);
    }

    /**
     * Classifies a raw slot by the first slot group that lists it, and returns null when no group
     * does. Looking the page up through getPage also sets the actual page to the given index.
     */
    public ScrollableMenuSlot.SlotType getSlotType(int rawSlot, int page) {
        for (ScrollableMenuSlot slot : this.getMenuModel().getSlots()) {
            for (int index : slot.getSlots()) {
                if (index == rawSlot) {
                    // Page buttons replaced by the filler item act as decoration
                    if ((slot.getSlotType() == ScrollableMenuSlot.SlotType.NEXT_PAGE || slot.getSlotType() == ScrollableMenuSlot.SlotType.PREVIOUS_PAGE) && Objects.equals(this.getPage(page).getInventory().getItem(index), this.getMenuModel().getPageReplace())) {
                        return ScrollableMenuSlot.SlotType.DECORATION;
                    }
                    // ITEM slots count as decoration while the item list is empty.
                    if (slot.getSlotType() == ScrollableMenuSlot.SlotType.ITEM && items.isEmpty()) {
                        return ScrollableMenuSlot.SlotType.DECORATION;
                    }
                    return slot.getSlotType();
                }
            }
        }
        return null;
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
