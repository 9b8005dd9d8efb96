/*
 * Reflection and packet helpers for this server version: a cached lookup of a private field by its
 * type, building player-info entries and data values, and setting a player head's skin.
 * SPacketListener uses getFieldObjectByType to reach a player's network objects. The GameProfile
 * overload of setItemProfileSkin extracts the textures property and hands it to the String
 * overload, which gets the skin URL through getUrlFromBase64.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.utility;

import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Optionull;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class PacketHelper {

    /**
     * Per class, maps a field type to the first matching declared field, or to null when none
     * matched, so a miss is not searched again.
     */
    private static final Map<Class<?>, Map<Class<?>, Field>> fieldCache = new ConcurrentHashMap<>();

    public static Type getClientBoundPlayerInfoEntryType() {
        // The anonymous TypeToken subclass keeps the generic argument, so the Type is a List of
        // the entry class rather than a raw List.
        return new TypeToken<List<ClientboundPlayerInfoUpdatePacket.b>>() {}.getType();
    }

    public static List<ClientboundPlayerInfoUpdatePacket.b> createPlayerInfoEntry(EntityPlayer player) {
    return Lists.newArrayList(
                new ClientboundPlayerInfoUpdatePacket.b(
                        player.cv(),
                        player.fQ(),
                        false,
                        69,
                        player.e.b(),
                        player.N_(),
                        Optionull.a(player.Z(), RemoteChatSession::a)
                )
        );
    }

    public static Field getDeclaredFieldByClass(Class<?> clazz, Class<?> fieldType) {
        final Map<Class<?>, Field> fieldByTypeMap = fieldCache.computeIfAbsent(clazz, k -> new HashMap<>());

        // containsKey is used instead of a null check on get, so a cached miss returns null
        // without rescanning the class.
        if (fieldByTypeMap.containsKey(fieldType)) {
            return fieldByTypeMap.get(fieldType);
        }

        // Only fields declared on clazz itself are scanned, not inherited ones, and the type must
        // match exactly, so a field of a subtype or supertype is not found.
        for (Field declaredField : clazz.getDeclaredFields()) {
            if (!declaredField.getType().equals(fieldType)) {
                continue;
            }

            // Made accessible once here, so callers can read private fields through the cached
            // Field.
            declaredField.setAccessible(true);

            fieldByTypeMap.put(fieldType, declaredField);

            return declaredField;
        }

        fieldByTypeMap.put(fieldType, null);

        return null;
    }

    public static <T> T getFieldObjectByType(Class<?> clazz, Class<T> fieldType, Object instance) {
        Field field = getDeclaredFieldByClass(clazz, fieldType);

        if (field == null) {
            return null;
        }

        try {
            return fieldType.cast(field.get(instance));
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to get the field value", e);
        }
    }

    public static void printDeclaredFields(Class<?> clazz) {
        Bukkit.getConsoleSender().sendMessage("Declared fields: " + clazz.getDeclaredFields().length);

        for (Field field : clazz.getDeclaredFields()) {
            Bukkit.getConsoleSender().sendMessage("Field: " + field.getName() + ", Type: " + field.getType() + ", Class: " + field.getClass());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> DataWatcher.b<T> createModifiedDataValue(DataWatcher.b<?> old, T value) {
        // The raw constructor keeps the first two components of old and swaps in value, which is
        // why unchecked and rawtypes warnings are suppressed.
        return new DataWatcher.b(old.a(), old.b(), value);
    }

    public static ItemStack setItemProfileSkin(ItemStack item, GameProfile gameProfile) {
        if (gameProfile == null) {
            return item;
        }

        if (!gameProfile.getProperties().containsKey("textures")) {
            return item;
        }

        // A containsKey hit does not prove that a property named textures exists, so the entries
        // are filtered by name and the first match wins.
        Property textureProperty = gameProfile.getProperties().get("textures").stream().filter(property -> property.name().equals("textures")).findFirst().orElse(null);

        if (textureProperty == null) {
            return item;
        }

        return PacketHelper.setItemProfileSkin(item, textureProperty.value());
    }

    /**
     * Returns the item unchanged for a null texture, a non-PLAYER_HEAD item or missing meta; only a
     * null item gives null.
     */
    public static ItemStack setItemProfileSkin(ItemStack item, String texture) {
        if (item == null) {
            return null;
        }

        if (texture == null) {
            return item;
        }

        if (item.getType() != Material.PLAYER_HEAD) {
            return item;
        }

        SkullMeta meta = (SkullMeta) item.getItemMeta();

        if (meta == null) {
            return item;
        }

        // nameUUIDFromBytes gives a name-based UUID from the texture bytes, so the same texture
        // always gets the same profile id.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes()));
        try {
            profile.getTextures().setSkin(getUrlFromBase64(texture));
            meta.setOwnerProfile(profile);
        } catch (MalformedURLException e) {
            // On a bad URL the exception is only logged, and the meta is still written back below
            // without the new profile.
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", e);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Reads the skin URL from the decoded textures JSON, whatever other keys it holds.
     */
    public static URL getUrlFromBase64(String base64) throws MalformedURLException {
        // Invalid base64 makes decode throw IllegalArgumentException; the decoded bytes are read
        // in the platform default charset.
        String toDecode = new String(Base64.getDecoder().decode(base64));

        // Read the skin URL out of the JSON
        return new URL(JsonParser.parseString(toDecode).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
    }
}
