/*
 * Wraps a paged inventory menu as a Bukkit listener that subclasses shape through onClick and
 * onClose. The constructor builds a ScrollableMenu with no items and registers the listener. open
 * closes the player's current inventory, registers the listener again and shows the requested
 * page. Click and close events are matched only against the page last fetched through getPage,
 * which records its id as the actual page. Closing that page unregisters the listener until the
 * next open.
 */
package com.lorvelio.servernpc.Utils.Menus.ScrollableMenu;

import com.google.common.collect.Lists;
import com.lorvelio.servernpc.Menus.ListedMenus.NPCHolograms;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public abstract class ScrollMenu implements Listener {

    private ServerNPC plugin;
    private ScrollableMenu menu;


    protected ScrollMenu(ServerNPC plugin, String title, ScrollableMenuModel menuModel) {
        this.plugin = plugin;
        // The title is colour-translated before the pages are built, and the menu starts with an
        // empty list, so its single page shows the no-item placeholder until updateItems is
        // called.
        this.menu = new ScrollableMenu(c(title), menuModel, Lists.newArrayList());
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // getActualPage returns the id passed to the latest getPage call, so events on any other
        // page of this menu are ignored here.
        ScrollableMenuPage menuPage = menu.getPage(getMenu().getActualPage());
        if (!e.getInventory().equals(menuPage.getInventory())) {
            return;
        }

        // The click is cancelled before the meta check, so menu items cannot be taken even when
        // they have no meta; only items with meta reach onClick.
        if (e.getCurrentItem() != null && menuPage.getInventory().contains(e.getCurrentItem())) {
            if (e.getWhoClicked() instanceof Player) {
                e.setCancelled(true);
                if (!e.getCurrentItem().hasItemMeta()) {
                    return;
                }

                onClick(((Player) e.getWhoClicked()), e.getCurrentItem(), e.getClick());
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        ScrollableMenuPage menuPage = menu.getPage(getMenu().getActualPage());
        if (!e.getInventory().equals(menuPage.getInventory())) {
            return;
        }
        // Only a closing Player triggers onClose and the unregister.
        if (e.getPlayer() instanceof Player) {
            onClose((Player) e.getPlayer());
            // Closing any page unregisters the listener; open registers it again.
            HandlerList.unregisterAll(this);
        }
    }

    public abstract void onClose(Player p);

    /**
     * Guava's newArrayList copies the list, so later changes to the caller's list do not reach the
     * pages.
     */
    public void updateItems(List<ItemStack> items) {
        menu.updateItems(Lists.newArrayList(items));
    }

    /**
     * Opens a separate NPCHolograms menu for the NPC, under this menu's title, rather than a page
     * of this menu.
     */
    public void open(Player p, int page, SnakeNPC npc) {
        new NPCHolograms(plugin, getMenu().getTitle(), npc).open(p, page);
    }

    public void open(Player p, int page) {
        // Closes first so the close event for the old page fires before the new page opens; the
        // listener that close removed is registered again.
        p.closeInventory();
        // Unregistering first keeps the listener from being registered twice when the close event
        // did not remove it, for example when the player had another inventory open.
        HandlerList.unregisterAll(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // A page id past the last page falls back to the last page, but actualPage still stores
        // the requested id.
        p.openInventory(getMenu().getPage(page).getInventory());
    }

    public void open(Player p) {
        open(p, 0);
    }

    public abstract void onClick(Player p, ItemStack item, ClickType clickType);

    /**
     * Turns '&' codes into colour codes, so "&aShop" shows "Shop" in green.
     */
    protected String c(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    protected String sc(String s) {
        return ChatColor.stripColor(s);
    }

    /**
     * Writes only into the page last fetched through getPage; a later updateItems rewrites item
     * and navigation slots on every page.
     */
    protected void setItem(int slot, ItemStack item) {
        getMenu().getPage(getMenu().getActualPage()).getInventory().setItem(slot, item);
    }

    public ServerNPC getPlugin() {
        return plugin;
    }


    public ScrollableMenu getMenu() {
        return menu;
    }
}
