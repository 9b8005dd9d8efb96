/*
 * Reflection and item helpers for the v1_20_R3 server internals. Field lookups go through a
 * two-level cache keyed by owning class and field type, so getFieldObjectByType can read a private
 * field by its type alone, with the scan done once per pair. The skull helpers take a GameProfile
 * or a Base64 textures string, pull the skin URL from the decoded JSON and write it onto a player
 * head's meta. Every early exit hands back the item unchanged.
 */
package com.lorvelio.servernpc.nms.v1_20_R3.utility;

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
     * The outer map is keyed by the class searched and the inner map by field type; an inner entry
     * may hold null, which records that no match exists.
     */
    private static final Map<Class<?>, Map<Class<?>, Field>> fieldCache = new ConcurrentHashMap<>();

    public static Type getClientBoundPlayerInfoEntryType() {
        // The anonymous subclass keeps the full generic type, which a plain class literal would
        // erase to List.
        return new TypeToken<List<ClientboundPlayerInfoUpdatePacket.b>>() {
        }.getType();
    }

    /**
     * Returns a mutable single-element list holding one entry built from the given player.
     */
    public static List<ClientboundPlayerInfoUpdatePacket.b> createPlayerInfoEntry(EntityPlayer entityPlayer) {
        return Lists.newArrayList(
                new ClientboundPlayerInfoUpdatePacket.b(
                        entityPlayer.cw(),
                        entityPlayer.fR(),
                        false, 69,
                        entityPlayer.e.b(),
                        entityPlayer.Q_(),
                        Optionull.a(entityPlayer.ab(), RemoteChatSession::a)));
    }

    public static Field getDeclaredFieldByClass(Class<?> clazz, Class<?> fieldType) {
        Map<Class<?>, Field> fields = fieldCache.computeIfAbsent(clazz, k -> new HashMap<>());
        // containsKey is checked rather than get, so a cached null counts as a hit: a pair already
        // found missing returns null without scanning again.
        if (fields.containsKey(fieldType)) {
            return fields.get(fieldType); // Return cached field
        }

        // Only fields declared on clazz itself are scanned, not inherited ones, and the first
        // whose type equals fieldType exactly wins; a subtype does not match.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getType().equals(fieldType)) {
                field.setAccessible(true);
                fields.put(fieldType, field); // Cache the field reference
                return field;
            }
        }

        fields.put(fieldType, null); // Cache null if not found
        return null;
    }

    public static <T> T getFieldObjectByType(Class<?> handle, Class<T> fieldType, Object instance) {
        Field field = getDeclaredFieldByClass(handle, fieldType);
        if (field == null) {
            return null;
        }

        try {
            // A failed lookup yields null rather than an exception; only IllegalAccessException is
            // wrapped in an unchecked exception, which callers such as SPacketListener.getChannel
            // catch.
            return fieldType.cast(field.get(instance));
        } catch (IllegalAccessException exception) {
            throw new RuntimeException("Failed to get the field value", exception);
        }
    }

    public static void printDeclaredFields(Class<?> clazz) {
        Bukkit.getConsoleSender().sendMessage("Declared fields: " + clazz.getDeclaredFields().length);
        for (Field field : clazz.getDeclaredFields()) {
            Bukkit.getConsoleSender().sendMessage("Field: " + field.getName() + ", Type: " + field.getType() + ", Class: " + field.getClass());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> DataWatcher.b<T> createModifiedDataValue(DataWatcher.b<?> original, T newValue) {
        // Keeps the first two values of the original and replaces only the third constructor
        // argument with newValue; the raw constructor lets a value of any T go in unchecked.
        return new DataWatcher.b(original.a(), original.b(), newValue);
    }

    public static ItemStack setItemProfileSkin(ItemStack itemStack, GameProfile profile) {
        if (profile == null) {
            return itemStack;
        }

        if (!profile.getProperties().containsKey("textures")) {
            return itemStack;
        }

        // A profile may hold several properties under the key; the first whose own name is also
        // textures is used.
        Property textures = profile.getProperties().get("textures").stream()
                .filter(property -> property.name().equals("textures"))
                .findFirst()
                .orElse(null);
        if (textures == null) {
            return itemStack;
        }
        return setItemProfileSkin(itemStack, textures.value());
    }

    public static ItemStack setItemProfileSkin(ItemStack itemStack, String skin) {
        // Returns the input unchanged, possibly null, when either argument is null, the item is
        // not a player head, or it has no meta.
        if (itemStack == null || skin == null) {
            return itemStack;
        }

        if (itemStack.getType() != Material.PLAYER_HEAD) {
            return itemStack;
        }

        SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
        if (skullMeta == null) {
            return itemStack;
        }
        // The UUID is derived from the skin string's bytes, so the same texture always yields the
        // same profile id.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(skin.getBytes()));
        try {
            // Only a malformed URL is caught and logged; invalid Base64, or JSON without a
            // textures.SKIN.url path, throws an unchecked exception out of this method.
            profile.getTextures().setSkin(getUrlFromBase64(skin));
            skullMeta.setOwnerProfile(profile);
        } catch (MalformedURLException e) {
            Bukkit.getLogger().throwing(PacketHelper.class.getName(), "setItemProfileField", e);
        }
        // Meta edits only reach the item once written back; after a logged URL failure the meta is
        // written back without an owner profile.
        itemStack.setItemMeta(skullMeta);
        return itemStack;
    }

    /**
     * Reads the skin URL from the decoded textures JSON, whatever other keys it holds.
     */
    public static URL getUrlFromBase64(String base64) throws MalformedURLException {
        // The decoded text must be JSON shaped like {"textures":{"SKIN":{"url":...}}}, and the URL
        // string is read from that path.
        String decoded = new String(Base64.getDecoder().decode(base64));
        return new URL(JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
    }
}
