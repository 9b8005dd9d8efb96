/*
 * Puts a skin profile onto player-head items by writing the item meta's profile field through
 * reflection. The texture overload wraps the value in a new profile with a random UUID and the
 * name head, then delegates to the profile overload. Null arguments, non-player-head items and
 * items without meta come back unchanged.
 */
package com.lorvelio.servernpc.nms.v1_17_R1.utility;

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
     * Looked up on the first meta's class and cached for every later call.
     */
    private static Field itemProfileField;

    public static ItemStack setItemProfileField(ItemStack skullItem, GameProfile profile) {
        if ((skullItem == null) || (profile == null)) {
            return skullItem;
        }
        if (skullItem.getType() != Material.PLAYER_HEAD) {
            return skullItem;
        }
        SkullMeta skullMeta = (SkullMeta) skullItem.getItemMeta();
        if (skullMeta == null) {
            return skullItem;
        }
        try {
            if (itemProfileField == null) {
                itemProfileField = skullMeta.getClass().getDeclaredField("profile");
                itemProfileField.setAccessible(true);
            }
            itemProfileField.set(skullMeta, profile);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            // A reflection failure is only logged through Logger.throwing, and the meta is still
            // set back without the profile.
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", ex);
        }
        skullItem.setItemMeta(skullMeta);
        return skullItem;
    }

    public static ItemStack setItemProfileField(ItemStack skullItem, String textures) {
        if ((skullItem == null) || (textures == null)) {
            return skullItem;
        }
        if (skullItem.getType() != Material.PLAYER_HEAD) {
            return skullItem;
        }
        SkullMeta skullMeta = (SkullMeta) skullItem.getItemMeta();
        if (skullMeta == null) {
            return skullItem;
        }
        GameProfile profile = new GameProfile(UUID.randomUUID(), "head");
        profile.getProperties().put("textures", new Property("textures", textures));
        return setItemProfileField(skullItem, profile);
    }

}
