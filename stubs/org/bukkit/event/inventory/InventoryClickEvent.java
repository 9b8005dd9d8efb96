// Stand-in for the Bukkit API of a 1.20.6 server: a click on a slot of an open inventory window.
// Unless a handler cancels it, the click picks the item up onto the cursor, or puts the cursor's
// item down.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    /**
     * Unlike Bukkit, whose constructor also takes a slot type and an inventory action, this stub
     * builds the event from the view, raw slot and click only.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        return rawSlot < transaction.getTopInventory().getSize() ? transaction.getTopInventory() : transaction.getBottomInventory();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return rawSlot < transaction.getTopInventory().getSize() ? rawSlot : rawSlot - transaction.getTopInventory().getSize();
    }

    public ItemStack getCurrentItem() {
        Inventory inventory = getClickedInventory();
        return inventory == null ? null : inventory.getItem(getSlot());
    }

    public ItemStack getCursor() {
        return transaction.getPlayer().getItemOnCursor();
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }

    public ClickType getClick() {
        return click;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
