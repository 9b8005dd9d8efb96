/*
 * Reads and replaces the player-info entry list inside a player-info packet through reflection,
 * and puts a game profile onto a skull item's meta. The packet field is looked up once when the
 * class loads. The skull meta field is looked up on first use from the meta's runtime class and
 * then cached. The texture overload builds a profile and hands it to the profile overload.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.utility;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class PacketHelper {

    /**
     * Filled lazily by the first successful call to the profile overload of setItemProfileField
     * and reused for every later skull.
     */
    private static Field itemProfileField;

    /**
     * Stays null when the static lookup fails; the stack trace is printed and class loading goes
     * on.
     */
    private static Field playerInfoData;

    static {
        try {
            playerInfoData = PacketPlayOutPlayerInfo.class.getDeclaredField("b");

            playerInfoData.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public static List<PacketPlayOutPlayerInfo.PlayerInfoData> getPlayerInfoData(Packet<?> packet){
        try {
            // Unchecked cast: the field's contents are assumed to be the packet's list of
            // player-info entries. An access failure returns null, so callers must handle null.
            return (List<PacketPlayOutPlayerInfo.PlayerInfoData>) playerInfoData.get(packet);
        }catch (IllegalAccessException e){
            return null;
        }
    }

    public static void setPlayerInfoData(Packet<?> packet, List<PacketPlayOutPlayerInfo.PlayerInfoData> list){
        try {
            playerInfoData.set(packet,list);
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the same item in all cases. It is unchanged for a null item or profile, a non-skull
     * type or missing meta. Reflection failures are logged at FINER level, and the meta is still
     * written back.
     */
    public static ItemStack setItemProfileField(ItemStack item, GameProfile profile) {
        if (item == null || profile == null) {
            return item;
        }

        if (item.getType() != Material.SKULL_ITEM) {
            return item;
        }

        SkullMeta skull = (SkullMeta) item.getItemMeta();

        if (skull == null) {
            return item;
        }

        try {
            if(itemProfileField == null) {
                itemProfileField = skull.getClass().getDeclaredField("profile");
                itemProfileField.setAccessible(true);
            }

            itemProfileField.set(skull, profile);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", e);
        }

        // The meta returned by getItemMeta is applied again here, because changes to it do not
        // reach the item until setItemMeta is called.
        item.setItemMeta(skull);

        return item;
    }

    public static ItemStack setItemProfileField(ItemStack item, String texture) {
        if (item == null || texture == null) {
            return item;
        }

        if (item.getType() != Material.SKULL_ITEM) {
            return item;
        }

        SkullMeta skull = (SkullMeta) item.getItemMeta();

        if (skull == null) {
            return item;
        }

        // A random UUID gives each call a distinct profile. The texture value goes in unchanged
        // under the "textures" key, which is where the skull meta reads the skin.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "head");

        profile.getProperties().put("textures", new Property("textures", texture));

        return setItemProfileField(item, profile);
    }

}
