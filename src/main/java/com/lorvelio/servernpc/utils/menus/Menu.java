package com.lorvelio.servernpc.utils.menus;

import com.lorvelio.servernpc.ServerNPC;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * A class used for creating and managing simple menus.
 */
@SuppressWarnings("unused")
public abstract class Menu implements Listener {

    /**
     * Each menu registers itself as a listener and unregisters when it is closed, so an instance
     * is meant to be opened once.
     */
    private final ServerNPC serverNPC = ServerNPC.getInstance();
    private final Inventory inventory;

    public Menu(String title, @Nullable String configPath) {
        // The size is rows times 9, so getInvSize must return a row count from 1 to 6; the title
        // is cut to 32 characters before colors are translated.
        inventory = Bukkit.createInventory(
                null,
                9 * getInvSize(serverNPC, configPath),
                ChatColor.translateAlternateColorCodes('&', title.substring(0, Math.min(32, title.length())))
        );

        // Register our events, since it requires a listener
        serverNPC.getServer().getPluginManager().registerEvents(this, serverNPC);
    }

    /**
     * Returns a number of rows, not slots; fill calls it with a null path.
     */
    public abstract int getInvSize(ServerNPC core, String path);

    /**
     * Adds an item anywhere in the inventory
     *
     * @param item the item to be added
     */
    public void addItem(ItemStack item) {
        inventory.addItem(item);
    }

    /**
     * Sets an item to a certain slot
     *
     * @param slot the slot of the inventory the item is going to be set to
     * @param item the item to be set
     */
    public void setItem(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    /**
     * Opens the menu to the specified player
     *
     * @param player the player to open the menu to
     */
    public void open(Player player) {
        if (inventory == null)
            player.sendMessage("An error occurred trying to open a menu.");
        else
            player.openInventory(inventory);
    }

    /**
     * Fills {@link #getInventory()} with the specified item available
     *
     * @param item the item to be set into the whole inventory
     */
    protected void fill(ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }

        // Walks every slot, for example 3 rows gives slots 0 to 26; every slot receives the same
        // ItemStack instance.
        for (int i = 0; i < (getInvSize(serverNPC, null) * 9); i++) {
            setItem(i, item);
        }
    }

    /**
     * Fills a line of {@link #getInventory()} with the specified item
     *
     * @param item the item to be set into a specific line of the inventory
     */
    protected void fillLine(ItemStack item, int line) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }

        for (int i = 0; i < 9; i++) {
            // Lines are 1-based and values of 0 or less are treated as line 1, so line 2 covers
            // slots 9 to 17.
            setItem(i + (Math.max(0, line - 1) * 9), item);
        }
    }

    /**
     * Listener for this {@link Menu}, handles all click events
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        final Inventory inventory = event.getClickedInventory();

        // A click outside any inventory window has no clicked inventory.
        if (inventory == null) return;

        if (!inventory.equals(getInventory())) return;

        // Every click in this menu is cancelled before the callbacks run, so items can never be
        // taken out.
        event.setCancelled(true);

        // The cast assumes the clicker is a player; the instanceof check only guards onClick.
        onRawClick((Player) event.getWhoClicked(), event.getCurrentItem(),
                event.getCursor(), event.getSlot(), event.getClick());

        if (event.getCurrentItem() != null
                && getInventory().contains(event.getCurrentItem())
                && (event.getWhoClicked() instanceof Player)) {
            // Items without meta, such as empty slots, never reach onClick.
            if (!event.getCurrentItem().hasItemMeta()) {
                return;
            }
            onClick((Player) event.getWhoClicked(), event.getCurrentItem(), event.getSlot(), event.getClick());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are matched on the top inventory, because a drag can span both the player
        // inventory and this menu.
        if (!event.getView().getTopInventory().equals(getInventory())) return;

        final Map<Integer, ItemStack> newItems = event.getNewItems();
        final Set<Integer> rawSlots = event.getRawSlots();
        final ItemStack oldCursor = event.getOldCursor();
        final DragType type = event.getType();

        event.setCancelled(onDrag((Player) event.getWhoClicked(), newItems, rawSlots, oldCursor, type));
    }

    /**
     * Listener for this {@link Menu}, handles all close events
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(getInventory())) {
            if (!(event.getPlayer() instanceof Player)) return;
            onClose((Player) event.getPlayer());
            // Unregisters every handler of this instance, so it stops receiving events for any
            // later opening.
            HandlerList.unregisterAll(this);
        }
    }

    /**
     * Called when this inventory is closed
     */
    public void onClose(Player player) {
    }

    /**
     * Called when an item with meta is clicked in this inventory
     */
    public void onClick(Player player, @NotNull ItemStack item, int slot, ClickType clickType) {
    }

    /**
     * Called on every click in this inventory (raw, no matter which)
     */
    public void onRawClick(Player player, @Nullable ItemStack item, ItemStack cursor, int slot, ClickType type) {
    }

    /**
     * Called when an item is dragged into this inventory; returns whether the drag is cancelled
     */
    public boolean onDrag(Player player, Map<Integer, ItemStack> items, Set<Integer> slots, ItemStack oldCursor, DragType dragType) {
        // The default cancels every drag.
        return true;
    }

    public ServerNPC getServerNPC() {
        return serverNPC;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
