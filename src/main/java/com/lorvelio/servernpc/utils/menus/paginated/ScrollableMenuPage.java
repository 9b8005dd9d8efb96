/*
 * Pairs one inventory of a ScrollableMenu with its page index, which that menu compares with 0 and
 * the page count to choose button items.
 */
package com.lorvelio.servernpc.utils.menus.paginated;

import org.bukkit.inventory.Inventory;

public class ScrollableMenuPage {

    private int pageId;
    private Inventory inventory;

    public ScrollableMenuPage(int pageId, Inventory inventory) {
        this.pageId = pageId;
        this.inventory = inventory;
    }

    public int getPageId() {
        return pageId;
    }

    public Inventory getInventory() {
        return this.inventory;
    }
}
