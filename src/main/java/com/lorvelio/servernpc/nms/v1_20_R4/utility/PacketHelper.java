/*
 * Helpers over server internals: type-based reflective field lookup with a cache, builders for
 * player-info and data-watcher values, and writing a base64 textures value onto a player head. The
 * GameProfile overload of setItemProfileSkin pulls out the textures property and passes its string
 * to the String overload, which gets the skin URL from getUrlFromBase64.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.utility;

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
import java.util.logging.Level;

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
     * Per owning class, maps a field type to its matching field; a null value records a failed
     * search so it is not repeated.
     */
    private static final Map<Class<?>, Map<Class<?>, Field>> fieldCache = new ConcurrentHashMap<>();

    /**
     * The anonymous subclass keeps the generic element type, which a class literal would lose to
     * erasure.
     */
    public static Type getClientBoundPlayerInfoEntryType() {
        return new TypeToken<List<ClientboundPlayerInfoUpdatePacket.b>>() {
        }.getType();
    }

    /**
     * Builds one entry from the player's own values and returns it in a mutable list; false and 69
     * are the same for every player.
     */
    public static List<ClientboundPlayerInfoUpdatePacket.b> createPlayerInfoEntry(EntityPlayer entityPlayer) {
        return Lists.newArrayList(
                new ClientboundPlayerInfoUpdatePacket.b(
                        entityPlayer.cz(),
                        entityPlayer.gb(),
                        false,
                        69,
                        entityPlayer.e.b(),
                        entityPlayer.O_(),
                        Optionull.a(entityPlayer.ab(), RemoteChatSession::a)
                )
        );
    }

    /**
     * Matches the exact type only, and only fields declared on this class, not inherited ones.
     * With several matches, the first from getDeclaredFields wins, in an order the JDK leaves
     * unspecified.
     */
    public static Field getDeclaredFieldByClass(Class<?> fieldOrigin, Class<?> fieldType) {
        Map<Class<?>, Field> classFieldMap = fieldCache.computeIfAbsent(fieldOrigin, k -> new HashMap<>());

        if (classFieldMap.containsKey(fieldType)) {
            return classFieldMap.get(fieldType);
        }

        for (Field field : fieldOrigin.getDeclaredFields()) {
            if (field.getType().equals(fieldType)) {
                field.setAccessible(true);
                classFieldMap.put(fieldType, field);
                return field;
            }
        }

        classFieldMap.put(fieldType, null);
        return null;
    }

    /**
     * Returns null when no such field exists; an IllegalAccessException is rethrown as a
     * RuntimeException.
     */
    public static <T> T getFieldObjectByType(Class<?> fieldOrigin, Class<T> fieldType, Object instance) {
        Field field = getDeclaredFieldByClass(fieldOrigin, fieldType);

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

        for (Field declaredField : clazz.getDeclaredFields()) {
            Bukkit.getConsoleSender().sendMessage("Field: " + declaredField.getName() + ", Type: " + declaredField.getType() + ", Class: " + declaredField.getClass());
        }
    }

    /**
     * Keeps the original's a() and b() and replaces only the value; the raw constructor call skips
     * generic type checks.
     */
    public static <T> DataWatcher.c<T> createModifiedDataValue(DataWatcher.c<?> originalDataValue, T newValue) {
        return new DataWatcher.c(originalDataValue.a(), originalDataValue.b(), newValue);
    }

    /**
     * The item comes back unchanged unless the profile has a property named textures under that
     * key; when it does, the first such property is used.
     */
    public static ItemStack setItemProfileSkin(ItemStack itemStack, GameProfile profile) {
        if (profile == null) {
            return itemStack;
        }

        if (!profile.getProperties().containsKey("textures")) {
            return itemStack;
        }

        Property textureProperty = profile.getProperties()
                .get("textures").stream()
                .filter(property -> property.name().equals("textures"))
                .findFirst()
                .orElse(null);

        if (textureProperty == null) {
            return itemStack;
        }

        return setItemProfileSkin(itemStack, textureProperty.value());
    }

    public static ItemStack setItemProfileSkin(ItemStack itemStack, String texture) {
        if (itemStack == null || texture == null) {
            return itemStack;
        }

        if (itemStack.getType() != Material.PLAYER_HEAD) {
            return itemStack;
        }

        SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();

        if (skullMeta == null) {
            return itemStack;
        }

        // The UUID comes from the texture bytes, so the same texture string always gives the same
        // profile id.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes()));

        try {
            profile.getTextures().setSkin(getUrlFromBase64(texture));
            skullMeta.setOwnerProfile(profile);
        } catch (Exception e) {
            // getUrlFromBase64 throws MalformedURLException without declaring it
            if (!(e instanceof MalformedURLException)) {
                // Base64 and JSON errors, such as a missing SKIN key, are not
                // MalformedURLException, so they reach the caller.
                throw e;
            }
            Bukkit.getLogger().log(Level.WARNING, "Could not set the skin of a player head", e);
        }

        // Also reached after a logged URL failure, in which case the meta is written back without
        // an owner profile.
        itemStack.setItemMeta(skullMeta);

        return itemStack;
    }

    /**
     * Reads the skin URL from the decoded textures JSON, whatever other keys it holds. Failures
     * are rethrown unchecked.
     */
    public static URL getUrlFromBase64(String base64) {
        // Decodes with the platform charset; the JSON needs textures.SKIN.url, as in
        // {"textures":{"SKIN":{"url":...}}}, or the chain throws.
        String toDecode = new String(Base64.getDecoder().decode(base64));
        try {
            return new URL(JsonParser.parseString(toDecode).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
        } catch (Throwable thr) {
            throw sneakyThrow(thr);
        }
    }

    /**
     * Throws any Throwable, checked ones included, without a throws clause, because the cast to T
     * is erased. The RuntimeException return type lets callers write throw sneakyThrow(...), but
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
