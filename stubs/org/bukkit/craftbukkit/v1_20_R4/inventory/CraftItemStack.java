// Stand-in for the item bridge of a 1.20.6 server: Bukkit item stacks to the server's own.
package org.bukkit.craftbukkit.v1_20_R4.inventory;

import org.bukkit.inventory.ItemStack;

public class CraftItemStack {

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        // Only copies the toString text, unlike CraftBukkit, which copies the item's type, count
        // and data.
        return new net.minecraft.world.item.ItemStack(original == null ? "AIR" : original.toString());
    }
}
