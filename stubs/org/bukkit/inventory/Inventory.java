// Stand-in for the Bukkit API of a 1.20.6 server: a numbered set of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /**
     * Puts the items into the first free slots and returns those that did not fit, by argument
     * index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    boolean contains(ItemStack item);

    void clear();

    ItemStack[] getContents();
}
