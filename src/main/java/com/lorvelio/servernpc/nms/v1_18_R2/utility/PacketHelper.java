/*
 * Puts a skin texture onto player-head items. The GameProfile overload picks the profile's first
 * property named textures and hands its value to the String overload. That overload decodes the
 * value to a skin URL through getUrlFromBase64 and stores it in a new player profile on the item's
 * skull meta. Every early exit returns the item unchanged.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.utility;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class PacketHelper {

    public static ItemStack setItemProfileSkin(ItemStack item, GameProfile playerProfile) {
        if (playerProfile == null) return item;
        if (!playerProfile.getProperties().containsKey("textures")) return item;
        // Filters by property name as well as by key, so a profile that has the key but no such
        // property leaves the item unchanged.
        Property property = playerProfile.getProperties().get("textures").stream().filter(it -> it.getName().equals("textures")).findFirst().orElse(null);
        if (property == null) return item;
        return setItemProfileSkin(item, property.getValue());
    }

    public static ItemStack setItemProfileSkin(ItemStack item, String texture) {
        if (item == null || texture == null) return item;
        if (item.getType() != Material.PLAYER_HEAD) return item;

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta == null) return item;

        // The UUID is derived from the texture string's bytes, so the same texture string gets the
        // same profile UUID.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes()));

        try {
            profile.getTextures().setSkin(getUrlFromBase64(texture));
            meta.setOwnerProfile(profile);
        } catch (MalformedURLException exception) {
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", exception);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Reads the skin URL from the decoded textures JSON, whatever other keys it holds.
     */
    public static URL getUrlFromBase64(String base64) throws MalformedURLException {
        String decoded = new String(Base64.getDecoder().decode(base64));
        return new URL(JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
    }
}
