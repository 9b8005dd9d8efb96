package com.lorvelio.servernpc.utils.menus.paginated;

import org.bukkit.inventory.Inventory;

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
        return this.formatedinv;
    }
}
