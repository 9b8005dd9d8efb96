/*
 * Keeps an NPC's six equipment items, from helmet to off hand, and reads and writes them in a map
 * keyed by each ItemSlot's name. Slots absent from the map become air, so empty() gives an NPC
 * with nothing equipped.
 */
package com.lorvelio.npcapi.settings.sub;

import com.google.common.collect.Maps;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.cryptomorin.xseries.XMaterial;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
public class InventorySettings implements ConfigurationSerializable {

    public static InventorySettings empty() {
        return InventorySettings.deserialize(Maps.newConcurrentMap());
    }

    public static InventorySettings deserialize(Map<String, Object> section) {
        // The argument order must match the field order helmet, chest, legs, boots, mainHand,
        // secondHand, because the all-args constructor follows declaration order. Swapping two of
        // these lines would move items between slots without any error.
        return new InventorySettings(
                ((ItemStack) section.getOrDefault(ItemSlot.HELMET.getName(), XMaterial.AIR.parseItem())),
                ((ItemStack) section.getOrDefault(ItemSlot.CHEST_PLATE.getName(), XMaterial.AIR.parseItem())),
                ((ItemStack) section.getOrDefault(ItemSlot.LEGGINGS.getName(), XMaterial.AIR.parseItem())),
                ((ItemStack) section.getOrDefault(ItemSlot.BOOTS.getName(), XMaterial.AIR.parseItem())),
                ((ItemStack) section.getOrDefault(ItemSlot.HAND.getName(), XMaterial.AIR.parseItem())),
                ((ItemStack) section.getOrDefault(ItemSlot.OFF_HAND.getName(), XMaterial.AIR.parseItem()))
        );
    }

    private ItemStack helmet, chest, legs, boots, mainHand, secondHand;

    @Override
    public @NotNull Map<String, Object> serialize() {
        // ItemStack values are stored as objects, not as names. Bukkit serializes them itself
        // because ItemStack is ConfigurationSerializable, and deserialize expects them back as
        // ItemStack instances.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(ItemSlot.HELMET.getName(), this.getHelmet());
        map.put(ItemSlot.CHEST_PLATE.getName(), this.getChest());
        map.put(ItemSlot.LEGGINGS.getName(), this.getLegs());
        map.put(ItemSlot.BOOTS.getName(), this.getBoots());
        map.put(ItemSlot.HAND.getName(), this.getMainHand());
        map.put(ItemSlot.OFF_HAND.getName(), this.getSecondHand());
        return map;
    }
}
