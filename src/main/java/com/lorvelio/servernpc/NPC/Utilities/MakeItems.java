/*
 * Turns a Bukkit item and a slot into a one-entry list that pairs the server's internal slot
 * constant with an internal copy of the item, both looked up by reflection.
 */
package com.lorvelio.servernpc.NPC.Utilities;

import com.google.common.collect.Lists;
import com.lorvelio.servernpc.Utils.Statics;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import lombok.Data;
import lombok.SneakyThrows;
import org.bukkit.inventory.ItemStack;

@Data
public class MakeItems {
    private List<Pair<?, ?>> items;

    @SneakyThrows
    public MakeItems(ItemSlot slot, ItemStack item) {

        // A null item returns early, so items stays null rather than empty.
        if (item == null) {
            return;
        }

        items = Lists.newArrayList();

        // valueOf throws unless slot.getName() exactly matches a constant, and SneakyThrows
        // rethrows that unchecked.
        Object vanillaItemSlot = Statics.getNMS("EnumItemSlot").getMethod("valueOf", String.class).invoke(Statics.getNMS("EnumItemSlot"), slot.getName());
        Object toStack = Statics.getBukkitNMS("inventory.CraftItemStack").getMethod("asNMSCopy", ItemStack.class).invoke(Statics.getBukkitNMS("inventory.CraftItemStack"), item);
        items.add(new Pair<>(vanillaItemSlot, toStack));
    }
}
