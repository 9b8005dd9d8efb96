/*
 * Reflection and skin helpers for the v1_19_R3 packet code. getFieldObjectByType reads a field
 * chosen by its declared type and caches the lookup in a two-level map. The setItemProfileSkin
 * overloads pull the base64 "textures" value from a GameProfile and decode it to a skin URL. They
 * then set that URL as the owner profile of a player-head ItemStack.
 */
package com.lorvelio.servernpc.nms.v1_19_R3.utility;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

@SuppressWarnings("unchecked")
public class PacketHelper {

    /**
     * Outer key is the class searched, inner key the field type wanted; a cached null means no
     * such field.
     */
    private static final Map<Class<?>, Map<Class<?>, Field>> fieldCache = new ConcurrentHashMap<>();

    public static Field getDeclaredFieldByClass(Class<?> clazz, Class<?> type) {
        var map = fieldCache.computeIfAbsent(clazz, k -> new HashMap<>());
        // containsKey rather than a null check, so a cached miss returns null without scanning the
        // fields again.
        if (map.containsKey(type)) return map.get(type);

        // Only fields declared on clazz itself are scanned, not superclasses, and the first field
        // whose type equals the target wins.
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.getType().equals(type)) continue;

            field.setAccessible(true);
            map.put(type, field);
            return field;
        }
        // Misses are cached too, so repeated lookups for an absent type stay cheap.
        map.put(type, null);
        return null;
    }

    public static <T> T getFieldObjectByType(Class<?> clazz, Class<T> type, Object instance) {
        Field field = getDeclaredFieldByClass(clazz, type);

        if (field == null) return null;
        try {
            return type.cast(field.get(instance));
        } catch (IllegalAccessException e) {
            // Access failures surface as an unchecked exception, which SPacketListener.getChannel
            // catches.
            throw new RuntimeException("Failed to get the field value", e);
        }
    }

    public static <T> DataWatcher.b<T> createModifiedDataValue(DataWatcher.b<?> oldDataValue, T newValue) {
        // Builds a new data value that keeps the first two components of the old one and carries
        // newValue instead of the old payload.
        return new DataWatcher.b(oldDataValue.a(), oldDataValue.b(), newValue);
    }


    public static ItemStack setItemProfileSkin(ItemStack itemStack, GameProfile profile) {
        if (profile == null) return itemStack;
        if (!profile.getProperties().containsKey("textures")) return itemStack;

        // Of the properties stored under "textures", the first one whose name is also "textures"
        // supplies the base64 value.
        Property textureProperty = profile.getProperties().get("textures").stream().filter(property -> property.getName().equals("textures")).findFirst().orElse(null);
        if (textureProperty == null) return itemStack;
        return setItemProfileSkin(itemStack, textureProperty.getValue());
    }

    public static ItemStack setItemProfileSkin(ItemStack itemStack, String skinValue) {
        if (itemStack == null || skinValue == null) return itemStack;
        // Items that are not player heads, or have no SkullMeta, come back unchanged.
        if (itemStack.getType() != Material.PLAYER_HEAD) return itemStack;
        SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
        if (skullMeta == null) return itemStack;

        // The profile UUID is name-based on the skin string's bytes, so the same skin value always
        // gives the same UUID.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(skinValue.getBytes()));
        try {
            profile.getTextures().setSkin(getUrlFromBase64(skinValue));
            skullMeta.setOwnerProfile(profile);
        } catch (MalformedURLException e) {
            // Only a malformed URL is caught here; the meta is still written back, without an
            // owner profile. Base64 or JSON errors from getUrlFromBase64 propagate to the caller.
            Bukkit.getLogger().log(Level.WARNING, "Could not set the skin of a player head", e);
        }
        itemStack.setItemMeta(skullMeta);
        return itemStack;
    }

    public static URL getUrlFromBase64(String base64) throws MalformedURLException {
        try {
            // Decoding uses the platform default charset.
            String decoded = new String(Base64.getDecoder().decode(base64));
            // The skin URL is read from the decoded textures JSON, whatever other keys it holds.
            return new URL(JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
        } catch (Throwable t) {
            throw t;
        }
    }
}
