/*
 * Entity factory and packet sender for v1_16_R3. The constructor builds one SnakePacketListener
 * and registers it with Bukkit, and getPacketHelper returns that same instance. The create methods
 * hand their arguments straight to Person, Mob and ArmorStand. Packets go out through each
 * player's NMS connection, and the head texture calls delegate to PacketHelper.
 */
package com.lorvelio.servernpc.nms.v1_16_R3;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_16_R3.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_16_R3.entities.Mob;
import com.lorvelio.servernpc.nms.v1_16_R3.entities.Person;
import com.lorvelio.servernpc.nms.v1_16_R3.listeners.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_16_R3.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.server.v1_16_R3.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    private final PacketListener packetListener;

    public EntityCreator(IServerNPC instance) {
        // The listener is also the event handler, so registering it makes its join and quit
        // handlers run.
        packetListener = new SnakePacketListener(instance);
        Bukkit.getPluginManager().registerEvents(packetListener, instance);
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int entityID) {
        // skinData may be null and is passed on as is.
        return new Person(settings, skinData, entityID);
    }

    @Override
    public IMob createMob(NPCSettings settings, EntityType entityType) {
        return new Mob(settings, entityType);
    }

    @Override
    public IArmorStand createArmorStand(Location location) {
        return new ArmorStand(location);
    }

    @Override
    public void sendPacket(Player player, Object... packets) {
        // An empty array throws instead of doing nothing.
        if (packets.length == 0)
            throw new ArrayIndexOutOfBoundsException("Please send readPacket minimum of one packet");
        // Packets are sent in argument order, and each element is cast to Packet, so a non-packet
        // object throws ClassCastException.
        for (Object packet : packets)
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public void broadcastPacket(Object... packets) {
        // With nobody online this returns before the empty-array check, so an empty call then does
        // not throw.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        if (packets.length == 0)
            throw new ArrayIndexOutOfBoundsException("Please send readPacket minimum of one packet");
        // Every online player gets every packet, whatever world they are in.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (Object packet : packets)
                ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
        }
    }

    @Override
    public PacketListener getPacketHelper() {
        return packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String texture) {
        return PacketHelper.setItemProfileField(itemStack,texture);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile gameProfile) {
        return PacketHelper.setItemProfileField(itemStack,gameProfile);
    }
}
