// Stand-in for the Bukkit API of a 1.20.6 server: what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
