package com.lorvelio.servernpc.nms.v1_12_R1.utility;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Reflection helpers for the v1_12_R1 player info packet and skull item profiles.
 */
public class PacketHelper {
    private static Field itemProfileField;
    private static Field playerInfoData;

    static {
        try {
            // Looked up once; if the field is missing, playerInfoData stays null and the accessors
            // below throw NullPointerException.
            playerInfoData = PacketPlayOutPlayerInfo.class.getDeclaredField("b");
            playerInfoData.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the packet's entry list as stored, so changes to it alter the packet; returns null
     * on an access failure.
     */
    public static List<PacketPlayOutPlayerInfo.PlayerInfoData> getPlayerInfoData(Packet<?> packet) {
        try {
            return (List<PacketPlayOutPlayerInfo.PlayerInfoData>) playerInfoData.get(packet);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static void setPlayerInfoData(Packet<?> packet, List<PacketPlayOutPlayerInfo.PlayerInfoData> playerInfoData) {
        try {
            PacketHelper.playerInfoData.set(packet, playerInfoData);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Head of Item Stack using internal magic in an NMS way
     *
     * @param item        to set the profile to
     * @param gameProfile the game profile
     * @return the given item stack
     */
    public static ItemStack setItemProfileField(ItemStack item, GameProfile gameProfile) {
        if (item == null || gameProfile == null) return item;
        if (item.getType() != Material.SKULL_ITEM) return item;
        SkullMeta itemMeta = (SkullMeta) item.getItemMeta();
        if (itemMeta == null) return item;
        try {
            // Resolved lazily from the first meta's runtime class and then cached for all later
            // calls.
            if (itemProfileField == null) {
                itemProfileField = itemMeta.getClass().getDeclaredField("profile");
                itemProfileField.setAccessible(true);
            }
            // On failure the item meta is still written back unchanged, and the item is returned.
            itemProfileField.set(itemMeta, gameProfile);
        } catch (final NoSuchFieldException | IllegalAccessException e) {
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", e);
        }
        item.setItemMeta(itemMeta);
        return item;
    }

    /**
     * Set Head of Item Stack using internal magic in an NMS way
     *
     * @param item         to set the profile to
     * @param skinTexture the texture value of the profile
     * @return the given item stack
     */
    public static ItemStack setItemProfileField(ItemStack item, String skinTexture) {
        if (item == null || skinTexture == null) return item;
        if (item.getType() != Material.SKULL_ITEM) return item;
        SkullMeta itemMeta = (SkullMeta) item.getItemMeta();
        if (itemMeta == null) return item;
        // Random UUID with a fixed name; only the "textures" property carries the skin.
        GameProfile gameProfile = new GameProfile(UUID.randomUUID(), "head");
        gameProfile.getProperties().put("textures", new Property("textures", skinTexture));
        return setItemProfileField(item, gameProfile);
    }
}
