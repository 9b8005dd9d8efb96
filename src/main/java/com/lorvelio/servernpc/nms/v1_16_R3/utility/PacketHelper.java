/*
 * Writes a GameProfile into the meta of a player-head ItemStack by reflection, taking either a
 * given profile or a texture string wrapped in a new profile. Both overloads return the input
 * stack untouched when an argument is null, the item is not PLAYER_HEAD or it has no meta.
 * Otherwise they change the stack's meta and return that same stack.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.utility;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class PacketHelper {
    /**
     * The field is looked up once, from the first meta class seen, and reused for every later
     * call.
     */
    private static Field itemProfileField;

    public static ItemStack setItemProfileField(ItemStack itemStack, GameProfile gameProfile) {

        if (itemStack == null || gameProfile == null) {
            return itemStack;
        }

        if (itemStack.getType() != Material.PLAYER_HEAD) {
            return itemStack;
        }

        SkullMeta itemMeta = (SkullMeta) itemStack.getItemMeta();

        if (itemMeta == null) {
            return itemStack;
        }

        try {
            if (itemProfileField == null) {
                itemProfileField = itemMeta.getClass().getDeclaredField("profile");
                itemProfileField.setAccessible(true);
            }

            itemProfileField.set(itemMeta, gameProfile);

        } catch (NoSuchFieldException | IllegalAccessException exception) {
            // On failure the error is only logged, and the meta is still written back, so the head
            // keeps whatever profile it had before.
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", exception);
        }

        itemStack.setItemMeta(itemMeta);

        return itemStack;
    }

    public static ItemStack setItemProfileField(ItemStack itemStack, String texture) {
        if (itemStack == null || texture == null) {
            return itemStack;
        }

        if (itemStack.getType() != Material.PLAYER_HEAD) {
            return itemStack;
        }

        SkullMeta itemMeta = (SkullMeta) itemStack.getItemMeta();

        if (itemMeta == null) {
            return itemStack;
        }

        // Each call makes a new profile with a random id and the name head, holding the texture as
        // its textures property.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "head");
        profile.getProperties().put("textures", new Property("textures", texture));

        return PacketHelper.setItemProfileField(itemStack, profile);
    }

}
