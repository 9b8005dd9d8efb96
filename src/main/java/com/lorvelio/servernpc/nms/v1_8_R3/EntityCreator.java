/*
 * IEntityCreator for this version: factory methods wrap their arguments in this package's Person,
 * Mob and ArmorStand, packets go straight to each CraftPlayer's connection, and head textures are
 * handed to this package's PacketHelper. One SnakePacketListener is created and registered for
 * Bukkit events when the creator is built, and getPacketHelper returns that same instance.
 */
package com.lorvelio.servernpc.nms.v1_8_R3;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_8_R3.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_8_R3.entities.Mob;
import com.lorvelio.servernpc.nms.v1_8_R3.entities.Person;
import com.lorvelio.servernpc.nms.v1_8_R3.listeners.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_8_R3.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.server.v1_8_R3.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    private final PacketListener packetListener;

    public EntityCreator(IServerNPC serverNPC) {
        this.packetListener = new SnakePacketListener(serverNPC);
        // The IServerNPC is the plugin that owns this registration.
        Bukkit.getPluginManager().registerEvents(this.packetListener, serverNPC);
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int id) {
        return new Person(settings, skinData, id);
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
        // A call with no packets is rejected with an exception rather than ignored.
        if (packets.length == 0) {
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        }

        // Each element must be a Packet, or the cast throws ClassCastException; packets go out in
        // argument order.
        for (Object o : packets) {
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) o);
        }
    }

    @Override
    public void broadcastPacket(Object... packets) {
        // This check comes before the empty-array test, so a call with no packets and nobody
        // online returns quietly instead of throwing.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }

        if (packets.length == 0) {
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        }

        // Every packet goes to every player, one player at a time: 3 players and 2 packets make 6
        // sends.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (Object o : packets) {
                ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) o);
            }
        }
    }

    @Override
    public PacketListener getPacketHelper() {
        return this.packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String texture) {
        return PacketHelper.setItemProfileField(itemStack, texture);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile profile) {
        return PacketHelper.setItemProfileField(itemStack, profile);
    }
}
