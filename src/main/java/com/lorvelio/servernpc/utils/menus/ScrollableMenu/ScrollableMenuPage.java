package com.lorvelio.servernpc.Utils.Menus.ScrollableMenu;

import org.bukkit.inventory.Inventory;

/**
 * Pairs a zero-based page index with its inventory; click handlers compare against this inventory.
 */
public class ScrollableMenuPage {

    private int pageid;
    private Inventory formatedinv;

    public ScrollableMenuPage(int pageid, Inventory formatedinv) {
        this.pageid = pageid;
        this.formatedinv = formatedinv;
    }

    public int getPageId() {
        return pageid;
    }

    public Inventory getInventory() {
        return formatedinv;
    }
}
