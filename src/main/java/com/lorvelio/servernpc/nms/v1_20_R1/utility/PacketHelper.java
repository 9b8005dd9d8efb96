/*
 * Static helpers for the v1_20_R1 server internals. They build player-info entries, swap a value
 * in a data-watcher entry and apply textures to player-head items. A reflective field lookup,
 * cached per class and field type, lets other code read private fields by their type alone. The
 * skin path takes a game profile's "textures" property, or a raw base64 string, and decodes it
 * into a skin URL. That URL is set on a new player profile attached to the skull meta.
 */
package com.lorvelio.servernpc.nms.v1_20_R1.utility;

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

import lombok.SneakyThrows;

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
import org.bukkit.profile.PlayerTextures;

public class PacketHelper {

    /**
     * Two-level cache from owning class to field type to field; null values record types already
     * searched and not found.
     */
    private static final Map<Class<?>, Map<Class<?>, Field>> fieldCache = new ConcurrentHashMap<>();

    @SuppressWarnings("UnstableApiUsage")
    public static Type getClientBoundPlayerInfoEntryType() {
        // The anonymous TypeToken subclass keeps the generic List element type, which a plain
        // class literal would erase.
        return new TypeToken<List<ClientboundPlayerInfoUpdatePacket.b>>() {
        }.getType();
    }

    public static List<ClientboundPlayerInfoUpdatePacket.b> createPlayerInfoEntry(EntityPlayer player) {
        // Wraps the one entry in a mutable single-element list.
        return Lists.newArrayList(
                new ClientboundPlayerInfoUpdatePacket.b(
                        player.ct(),
                        player.fM(),
                        false,
                        69,
                        player.e.b(),
                        player.H_(),
                        Optionull.a(player.X(), RemoteChatSession::b)
                )
        );
    }

    /**
     * Only fields declared directly on clazz are scanned, not inherited ones. When several fields
     * share the type, the first one returned by getDeclaredFields wins and is cached.
     */
    public static Field getDeclaredFieldByClass(Class<?> clazz, Class<?> fieldClazz) {
        Map<Class<?>, Field> map = fieldCache.computeIfAbsent(clazz, k -> new HashMap<>());
        if (map.containsKey(fieldClazz)) {
            return map.get(fieldClazz);
        }
        for (Field declaredField : clazz.getDeclaredFields()) {
            if (declaredField.getType().equals(fieldClazz)) {
                declaredField.setAccessible(true);
                map.put(fieldClazz, declaredField);
                return declaredField;
            }
        }
        // A miss is cached as null, so later calls return null through the containsKey check
        // without rescanning.
        map.put(fieldClazz, null);
        return null;
    }

    /**
     * Returns null when openBy declares no field of fieldType; an access failure is rethrown
     * unchecked.
     */
    public static <T> T getFieldObjectByType(Class<?> openBy, Class<T> fieldType, Object from) {
        Field f = getDeclaredFieldByClass(openBy, fieldType);

        if (f == null) {
            return null;
        }

        try {
            return fieldType.cast(f.get(from));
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

    public static <T> DataWatcher.b<T> createModifiedDataValue(DataWatcher.b<?> original, T newValue) {
        // Keeps the original entry's first two components and replaces only the value.
        return new DataWatcher.b<>(original.a(), original.b(), newValue);
    }

    public static ItemStack setItemProfileSkin(ItemStack item, GameProfile profile) {
        if (profile == null) return item;
        if (!profile.getProperties().containsKey("textures")) return item;

        // The first property actually named "textures" under that key is used; its base64 value
        // goes to the string overload.
        Property textureProperty = profile.getProperties().get("textures").stream().filter(property -> property.getName().equals("textures")).findFirst().orElse(null);
        if (textureProperty == null) return item;

        return setItemProfileSkin(item, textureProperty.getValue());
    }

    public static ItemStack setItemProfileSkin(ItemStack itemStack, String texture) {
        // Null input, a non-head item or missing meta all return the item untouched.
        if (itemStack == null || texture == null) return itemStack;

        if (itemStack.getType() != Material.PLAYER_HEAD) return itemStack;
        SkullMeta itemMeta = (SkullMeta) itemStack.getItemMeta();
        if (itemMeta == null) return itemStack;
        // The profile UUID comes from the texture bytes, so the same texture always yields the
        // same profile id.
        PlayerProfile playerProfile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes()));

        try {
            PlayerTextures textures = playerProfile.getTextures();
            textures.setSkin(getUrlFromBase64(texture));
            itemMeta.setOwnerProfile(playerProfile);
        } catch (Exception e) {
            // getUrlFromBase64 throws MalformedURLException sneakily; anything else propagates
            if (!(e instanceof MalformedURLException)) throw e;
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", e);
        }
        // Meta is written back even when URL parsing failed, leaving the skull without a new owner
        // profile.
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    @SneakyThrows
    public static URL getUrlFromBase64(String base64) {
        // Base64 decodes to JSON, and the URL is read from textures.SKIN.url. Bad base64 or
        // missing keys throw exceptions that are not MalformedURLException, so setItemProfileSkin
        // rethrows them.
        String decoded = new String(Base64.getDecoder().decode(base64));
        return new URL(JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
    }

}
