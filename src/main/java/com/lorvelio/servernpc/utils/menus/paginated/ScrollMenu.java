/*
 * Shows a ScrollableMenu to players and forwards clicks and closes to subclasses. The wrapped menu
 * starts with an empty list, so it has one page until updateItems supplies items. The menu's
 * actual page, which each getPage call sets, decides which page's inventory the listeners compare
 * against. open re-registers this listener before showing a page, and closing that page calls
 * onClose and unregisters it.
 */
package com.lorvelio.servernpc.utils.menus.paginated;

import com.google.common.collect.Lists;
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

/**
 * @deprecated It's highly recommended to not use this class.
 */
@Deprecated
public abstract class ScrollMenu implements Listener {

    private ServerNPC plugin;

    private ScrollableMenu menu;

    protected ScrollMenu(ServerNPC plugin, String title, ScrollableMenuModel menuModel) {
        this.plugin = plugin;
        this.menu = new ScrollableMenu(colorize(title), menuModel, Lists.newArrayList());
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // getPage records the index it is given, so passing the actual page back in leaves it
        // unchanged. An index past the last page still yields the last page's inventory.
        final ScrollableMenuPage page = this.menu.getPage(this.getMenu().getActualPage());
        if (!e.getInventory().equals(page.getInventory())) return;
        if (e.getCurrentItem() != null && page.getInventory().contains(e.getCurrentItem()) && e.getWhoClicked() instanceof Player) {
            // Every click on an item of the page is cancelled; only items with meta are handled.
            e.setCancelled(true);
            if (!e.getCurrentItem().hasItemMeta()) return;
            onClick((Player) e.getWhoClicked(), e.getCurrentItem(), e.getClick());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        final ScrollableMenuPage page = this.menu.getPage(this.getMenu().getActualPage());
        if (!e.getInventory().equals(page.getInventory())) return;
        if (!(e.getPlayer() instanceof Player)) return;
        this.onClose((Player) e.getPlayer());
        HandlerList.unregisterAll(this);
    }

    public abstract void onClose(Player player);

    public abstract void onClick(Player player, ItemStack item, ClickType clickType);

    protected String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    protected String stripColor(String s) {
        return ChatColor.stripColor(s);
    }

    /**
     * Writes only to the page currently recorded as actual, and leaves the other pages untouched.
     */
    protected void setItem(int slot, ItemStack item) {
        this.getMenu().getPage(this.getMenu().getActualPage()).getInventory().setItem(slot, item);
    }

    /**
     * Guava's Lists.newArrayList copies the list, so later changes to the caller's list do not
     * reach the menu.
     */
    public void updateItems(final List<ItemStack> itemStacks) {
        this.menu.updateItems(Lists.newArrayList(itemStacks));
    }

    public void open(Player player, int page) {
        // The current view is closed first so its close event fires, which unregisters this
        // listener; it listens again for the page opened.
        player.closeInventory();
        HandlerList.unregisterAll(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // getPage sets the actual page to the requested index, so the listeners then match this
        // page. An index beyond the last page opens the last page.
        player.openInventory(this.getMenu().getPage(page).getInventory());
    }

    public void open(Player player) {
        this.open(player, 0);
    }

    public ServerNPC getPlugin() {
        return plugin;
    }

    public ScrollableMenu getMenu() {
        return menu;
    }
}
