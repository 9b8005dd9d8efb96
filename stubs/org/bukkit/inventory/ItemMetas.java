// Stand-in for the Bukkit API of a 1.20.6 server: the kind of meta each item type carries.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

final class ItemMetas {

    private ItemMetas() {
    }

    static ItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }
}
