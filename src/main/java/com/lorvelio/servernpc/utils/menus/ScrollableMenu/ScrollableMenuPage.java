/*
 * Pairs a page's zero-based index with the Bukkit inventory that shows it; ScrollableMenu compares
 * the index with its page count.
 */
package com.lorvelio.servernpc.Utils.Menus.ScrollableMenu;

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
        return inventory;
    }
}
