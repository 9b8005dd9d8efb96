package com.lorvelio.servernpc.Utils;

import com.lorvelio.servernpc.Packets.SnakePacket;
import com.lorvelio.servernpc.Utils.Managers.PLibSender;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lombok.SneakyThrows;
import org.bukkit.entity.Player;

/**
 * Reflection helpers for reading and writing fields, and for sending packets through ProtocolLib
 * or the server's own connection.
 */
public class PacketHelper {

    /**
     * Set the value of the field
     *
     * @param instance the instance of the field
     * @param name     the name of the field
     * @param value    the value to set
     */
    @SneakyThrows
    public static void setValue(Object instance, String name, Object value) {
        // Also finds fields declared on superclasses.
        Field field = getValue(instance.getClass(), name);
        field.setAccessible(true);
        field.set(instance, value);
        field.setAccessible(false);
    }

    /**
     * Get the value of the field
     *
     * @param instance the instance of the field
     * @param name     the name of the field
     * @param castTo   the type the value is cast to
     */
    @SneakyThrows
    public static <T> T getValue(Object instance, String name, Class<T> castTo) {
        Field field = getValue(instance.getClass(), name);
        field.setAccessible(true);
        // Throws ClassCastException if the value is not a castTo. A null value passes through.
        T value = castTo.cast(field.get(instance));
        field.setAccessible(false);
        return value;
    }

    @SneakyThrows
    public static Field getValue(Class<?> type, String name) {
        try {
            // Tries the class itself, then each superclass in turn. If no class declares the
            // field, NoSuchFieldException is thrown without being declared.
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
            if (type.getSuperclass() != null) {
                Console.debug(String.format("Trying to get(%s)", type.getSuperclass().getName()));
                return getValue(type.getSuperclass(), name);
            } else {
                throw ex;
            }
        }
    }

    @SneakyThrows
    public static Object getFieldValue(Object instance, String name) {
        // Looks only at the instance's own class, unlike getValue, so inherited fields are not
        // found.
        Field field = instance.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    public static <T> T getFieldValue(Field field, Object from) {
        try {
            // The cast is unchecked, so a wrong T fails where the caller uses the result. Any
            // error, including an inaccessible field, returns null.
            return (T) field.get(from);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @SneakyThrows
    public static void sendPacket(Player player, SnakePacket... packets) {
        // Does nothing for an empty packet list or a player who is null or offline.
        if (packets.length == 0) return;
        if (player == null || !player.isOnline()) return;

        if (Statics.protocolLib) {
            // A new sender is created for each packet.
            for (SnakePacket packet : packets) new PLibSender().send(player, packet);
            return;
        }

        // Resolves the player's connection and its sendPacket method once, then reuses them for
        // every packet. Checked exceptions escape undeclared through @SneakyThrows.
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Object playerConnection = handle.getClass().getField("playerConnection").get(handle);
        Method sendPacket = playerConnection.getClass().getMethod("sendPacket", Statics.getNMS("Packet"));

        for (SnakePacket packet : packets)
            sendPacket.invoke(playerConnection, packet.getPacket());
    }
}
