// Stand-in for the Bukkit API of a 1.20.6 server: a player's own inventory; slots 0-8 are the
// hotbar.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
