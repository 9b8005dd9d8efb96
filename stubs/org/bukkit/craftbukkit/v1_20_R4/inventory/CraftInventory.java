// Stand-in for the inventories of a 1.20.6 server: a numbered set of item slots with a title.
package org.bukkit.craftbukkit.v1_20_R4.inventory;

import java.util.HashMap;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps slot stacks in one fixed array and also serves as a player's inventory.
 */
public class CraftInventory implements Inventory, PlayerInventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private int heldItemSlot;

    public CraftInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int free = -1;
            // Unlike the real inventory, an item never merges into a matching stack or splits by
            // stack size, and takes the first empty slot whole.
            for (int slot = 0; slot < items.length && free < 0; slot++) {
                if (items[slot] == null) free = slot;
            }
            if (free < 0) left.put(i, add[i]);
            else items[free] = add[i];
        }
        return left;
    }

    @Override
    public boolean contains(ItemStack item) {
        for (ItemStack slot : items) {
            if (Objects.equals(slot, item)) return true;
        }
        return false;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }
}
