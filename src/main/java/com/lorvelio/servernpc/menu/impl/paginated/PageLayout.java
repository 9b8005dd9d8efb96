package com.lorvelio.servernpc.menu.impl.paginated;

import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.paginated.ScrollMenu;
import com.lorvelio.servernpc.utils.menus.paginated.ScrollableMenuModel;
import com.lorvelio.servernpc.utils.menus.paginated.ScrollableMenuSlot;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The layout the paginated menus share: six rows, four of entries, page buttons in the bottom
 * corners, Back at 48 and the menu's own button at 50.
 */
final class PageLayout {

    /**
     * These labels name the buttons and are also matched against clicked names ignoring case, so a
     * change here changes both.
     */
    static final String NEXT = "Next Page", PREVIOUS = "Previous Page", BACK = "Back";

    private PageLayout() {
    }

    static ScrollableMenuModel model(ItemStack button) {
        // 54 slots are six rows of nine; entries use columns 1 to 7 of rows 1 to 4, which makes 28
        // per page.
        return new ScrollableMenuModel(54,
                ItemBuilder.createItem(XMaterial.GRAY_STAINED_GLASS_PANE, 1, " "),
                new ScrollableMenuSlot(ScrollableMenuSlot.SlotType.DECORATION, ItemBuilder.createItem(XMaterial.BARRIER, 1, "&cEMPTY"), 22),
                new ScrollableMenuSlot(ScrollableMenuSlot.SlotType.ITEM, null,
                        10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43),
                new ScrollableMenuSlot(ScrollableMenuSlot.SlotType.PREVIOUS_PAGE, ItemBuilder.createItem(XMaterial.ARROW, 1, "&e" + PREVIOUS), 45),
                new ScrollableMenuSlot(ScrollableMenuSlot.SlotType.NEXT_PAGE, ItemBuilder.createItem(XMaterial.ARROW, 1, "&e" + NEXT), 53),
                new ScrollableMenuSlot(ScrollableMenuSlot.SlotType.CUSTOM, Items.BACK("&c" + BACK, "", "&7Click to go back."), 48),
                new ScrollableMenuSlot(ScrollableMenuSlot.SlotType.CUSTOM, button, 50));
    }

    /**
     * Turns the page, or goes back, when a page button or Back was clicked. The new page is opened
     * over the old one, so the menu keeps listening.
     */
    static boolean navigate(ScrollMenu menu, Player player, String name, Runnable back) {
        // Pages count from 0; Previous is clamped at 0, so on the first page it reopens that same
        // page.
        int page = menu.getMenu().getActualPage();
        if (name.equalsIgnoreCase(NEXT)) {
            player.openInventory(menu.getMenu().getPage(page + 1).getInventory());
        } else if (name.equalsIgnoreCase(PREVIOUS)) {
            player.openInventory(menu.getMenu().getPage(Math.max(0, page - 1)).getInventory());
        } else if (name.equalsIgnoreCase(BACK)) {
            back.run();
        } else {
            // False means the click was not navigation, and the caller handles it.
            return false;
        }
        return true;
    }
}
