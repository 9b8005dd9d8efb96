/*
 * Shared static state and helpers for the plugin. It holds feature flags, the server's version tag
 * and lists of version tags that group behaviour. It also has reflection helpers for reaching
 * fields and for loading server classes by the version tag, and text helpers for colour codes and
 * skin strings. Most failures in the reflective and SSL helpers are rethrown unchanged through
 * sneakyThrow, so callers declare no checked exceptions.
 */
package com.lorvelio.servernpc.utils;

import com.google.common.collect.Maps;
import com.lorvelio.servernpc.ServerNPC;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.utils.enums.ActionType;
import com.lorvelio.servernpc.utils.enums.CommandSkinType;
import com.lorvelio.servernpc.utils.enums.UpdateType;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.player.utilities.CDPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.RandomStringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public class Statics {

    public static int ID =0;

    // Booleans
    public static boolean AUTH_ME = false, HDActive = false, SaintHDActive = false, CMIActive = false, TrActive = false, HologramExt = false, placeholderApi = false, protocolLib = false, labymodHook = false, clientSideLC = false, needUpdate = false, skinsAsync = true, updateMessage = true, cloneSkin = false, cdMessage = false;
    public static String API_URL = "https://api.plugin-vendor.example", newUpdate = "none";
    // The hologram implementation in use, as the main page shows it.
    public static String holographicImplementation = "ServerNPC";
    public static boolean BETA = false , DEBUG = false;

    public static double hideDistance = 60.0;

    public static  String rankPriority = "100";

    // Objects
    public static HashMap<CDPlayer, Long> coolClick = Maps.newHashMap();

    /**
     * Entries use the same form as version, such as "v1_8_R3", so a list is checked by membership
     * against it.
     */
    public static  List<String> legacyVersions = Arrays.asList("v1_8_R1", "v1_8_R2", "v1_8_R3", "v1_9_R1", "v1_9_R2", "v1_10_R1", "v1_11_R1", "v1_12_R1"),
            glowingEffect =
            Arrays.asList("v1_9_R1", "v1_9_R2", "v1_10_R1", "v1_11_R1", "v1_12_R1", "v1_13_R1", "v1_13_R2", "v1_14_R1", "v1_14_R2", "v1_14_R3", "v1_15_R1", "v1_15_R2", "v1_16_R1", "v1_16_R2", "v1_16_R3",
                    "v1_17_R1", "v1_18_R2", "v1_19_R3", "v1_20_R1", "v1_20_R2", "v1_20_R3", "v1_20_R4"),
            newItemList = Arrays.asList("v1_16_R1", "v1_16_R2", "v1_16_R3"),
            oldArmorStand = Arrays.asList("v1_8_R1","v1_8_R2","v1_8_R3","v1_9_R1","v1_9_R2","v1_10_R1","v1_11_R1","v1_12_R1","v1_13_R1","v1_13_R2");

    public static List<String> oneHandVersions = Arrays.asList("v1_8_R1", "v1_8_R2", "v1_8_R3");

    // Versions whose villagers have a biome type besides their profession.
    public static List<String> vTypeVersion = Arrays.asList("v1_14_R1", "v1_15_R1", "v1_16_R1", "v1_16_R2", "v1_16_R3", "v1_17_R1", "v1_18_R2",
            "v1_19_R3", "v1_20_R1", "v1_20_R2", "v1_20_R3", "v1_20_R4");

    /**
     * Takes the fourth dot-separated segment of the CraftBukkit server package. For example,
     * "org.bukkit.craftbukkit.v1_8_R3" gives "v1_8_R3". It is computed when the class is first
     * loaded, so Bukkit.getServer() must already be available then.
     */
    public static String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];

    public static String randomString(int size, boolean Letters, boolean Numbers) {
        // RandomStringUtils picks from letters and/or digits as flagged; with both flags false it
        // picks from all characters.
        return RandomStringUtils.random(size, Letters, Numbers);
    }

    // Collects the non-public fields of the type and all of its superclasses
    private static List<Field> getAllFields(Class<?> type) {
        if (type == null) return Collections.emptyList();
        // The superclass is collected first, so inherited fields come before the type's own fields
        // in the list.
        List<Field> fields = new ArrayList<>(getAllFields(type.getSuperclass()));

        fields.addAll(Arrays.stream(type.getDeclaredFields()).filter(field -> !Modifier.isPublic(field.getModifiers())).collect(Collectors.toList()));

        return fields;
    }

    public static Object getValue(Object instance, String name) {
        try {
            // Only the runtime class's own declared fields are searched. A missing name throws
            // NoSuchFieldException, which is rethrown unchecked.
            final Field field = instance.getClass().getDeclaredField(name);

            if (!Modifier.isPrivate(field.getModifiers()))
                return null;

            field.setAccessible(true);

            return field.get(instance);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public static void setValue(Object instance, String field_name, Integer value) {
        try {
            // Matches names ignoring case among non-public fields, superclass ones first. Only the
            // first match is set, so a superclass field wins over a same-named field further down.
            // If nothing matches, nothing is changed.
            for (Field field : getAllFields(instance.getClass())) {
                if (field.getName().equalsIgnoreCase(field_name)) {
                    field.setAccessible(true);
                    field.set(instance, value);
                    // Accessibility is turned back off after the write, so each call opens the
                    // field only for its own set.
                    field.setAccessible(false);
                    break;
                }
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public static ItemStack NPCWand() {
        return ItemBuilder.createItem(XMaterial.BLAZE_ROD, 1, "&b&l⚒ &fEditing &5&lWAND", "", "&fClick on an NPC to edit it.");
    }

    public static boolean saveNPC(SnakeNPC snakeNPC) {
        // Delegates to the plugin instance's entity manager, so the plugin must be enabled before
        // this is called.
        return ServerNPC.getInstance().getEntityManager().saveNPC(snakeNPC);
    }

    /**
     * What a player writes in chat for an action of the type, as the prompt names it.
     */
    public static String MESSAGE_BY_TYPE(ActionType type) {
        switch (type) {
            case SPIGOT_CMD:
                return "command, without the first /.";
            case BUNGEE_CMD:
                return "BungeeCord command, without the first /.";
            case BUNGEE_SEND:
                return "name of the server to send the player to.";
            case MERCHANT:
                return "name of the merchant.";
            case PLAYER_MSG:
                return "message.";
            case PLAYER_SOUND:
                return "name of the sound.";
            case WAIT:
                return "time to wait, in milliseconds.";
            case LABY_EMOTE:
                return "name of the emote, or random.";
            default:
                // Any action type not listed above gets a prompt that lists the UpdateType values.
                return "value (" + UpdateType.toStringList() + ").";
        }
    }

    public static Class<?> getNMS(String nmsClassString) {
        try {
            // For example, "EntityPlayer" on v1_8_R3 loads
            // net.minecraft.server.v1_8_R3.EntityPlayer. A missing class surfaces as
            // ClassNotFoundException, thrown unchecked.
            return Class.forName("net.minecraft.server." + version + "." + nmsClassString);
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static Class<?> getBukkitNMS(String nmsClassString) {
        try {
            return Class.forName("org.bukkit.craftbukkit." + version + "." + nmsClassString);
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }


    public static String strip(String string) {
        // Translates '&' codes first, so both '&' and '§' colour codes are removed.
        return ChatColor.stripColor(color(string));
    }

    public static String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }


    public static void fixSSLProblem() {
        try {
            // Server certificates are checked against the JVM's default trust store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // The context uses the default trust managers with fresh randomness and no client key
            // managers.
            SSLContext sc = SSLContext.getInstance("SSL");

            sc.init(null, trustManagers, new java.security.SecureRandom());

            // This replaces the default factory JVM-wide, so it applies to every
            // HttpsURLConnection created afterwards that is not given its own factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A skin is given as a player's name, a MineSkin uuid, or a MineSkin link or "mineskin:"
     * prefix before a uuid or a legacy numeric id; getSkin gives the name or id alone.
     */
    public static CommandSkinType getSkinType(String skin) {
        String id = getSkin(skin);
        // Dashes are optional and case is ignored, so a bare 32-hex uuid counts as MINESKIN even
        // without a prefix. For example, "mineskin:1234" gives id "1234", which fails this check
        // and then matches the legacy rule; "Notch" falls through to MOJANG.
        if (id.matches("(?i)[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}")) {
            return CommandSkinType.MINESKIN;
        }
        if (skin.toLowerCase().contains("mineskin") && id.matches("\\d+")) {
            return CommandSkinType.LEGACY_MINESKIN;
        }
        return CommandSkinType.MOJANG;
    }

    public static String getSkin(String skin) {
        // The text after the last '/' or ':' is returned. With neither present, both indexes are
        // -1, so the max plus one is 0 and the whole string is returned.
        return skin.substring(Math.max(skin.lastIndexOf('/'), skin.lastIndexOf(':')) + 1);
    }

    public static String parseSec(double s) {
        // The format uses the default locale, so a decimal comma is turned into a point; 12.345
        // gives "12.3" either way.
        return String.format("%.1f", s).replaceAll(",", ".");
    }

    public static boolean isBool(String bool) {
        try {
            // Gives true only for "true" in any letter case; null and all other text give false.
            return Boolean.parseBoolean(bool);
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadLang(ServerNPC plugin) {
        File file = new File(plugin.getDataFolder(), "Lang.yml");
        // A missing file is created empty. If creation fails, the stack trace is printed and
        // Lang.init still gets the file. createNewFile throws if the data folder does not exist.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Lang.init(file);
    }

    public static <E extends Enum<E>> E getEnum(Class<?> Clazz, String val) {
        // The unchecked cast lets the caller choose E. The lookup is case-sensitive, and an
        // unknown name or a class that is not an enum throws IllegalArgumentException.
        return Enum.valueOf((Class<E>) Clazz, val);
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to T is erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)", which ends
        // the method for the compiler.
        throw (T) ex;
    }
}
