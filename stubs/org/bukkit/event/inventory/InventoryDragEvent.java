// Stand-in for the Bukkit API of a 1.20.6 server: the cursor's items spread over several slots.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final Map<Integer, ItemStack> newItems;
    private final ItemStack oldCursor;
    private final DragType type;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, DragType type, Map<Integer, ItemStack> newItems) {
        super(view);
        this.oldCursor = oldCursor;
        this.type = type;
        this.newItems = newItems;
    }

    public Map<Integer, ItemStack> getNewItems() {
        // Returns the constructor's map itself, so callers can change it; Bukkit returns an
        // unmodifiable view.
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public DragType getType() {
        return type;
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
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
