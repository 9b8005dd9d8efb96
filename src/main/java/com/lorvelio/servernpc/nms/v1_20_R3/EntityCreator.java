/*
 * Version-specific factory for NPC entities, with packet sending and head textures. The
 * constructor creates the packet listener and registers it for Bukkit events, so its join and quit
 * hooks are active as soon as the creator exists. getPacketHelper returns that same listener.
 */
package com.lorvelio.servernpc.nms.v1_20_R3;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R3.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_20_R3.entities.Mob;
import com.lorvelio.servernpc.nms.v1_20_R3.entities.Person;
import com.lorvelio.servernpc.nms.v1_20_R3.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_20_R3.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    private final PacketListener packetListener;

    public EntityCreator(IServerNPC plugin) {
        packetListener = new SnakePacketListener(plugin);
        Bukkit.getPluginManager().registerEvents(packetListener, plugin);
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int id) {
        return new Person(settings, skinData, id);
    }

    @Override
    public IMob createMob(NPCSettings settings, EntityType type) {
        return new Mob(settings, type);
    }

    @Override
    public IArmorStand createArmorStand(Location location) {
        return new ArmorStand(location);
    }

    @Override
    public void sendPacket(Player player, Object... packets) {
        // An empty call is rejected with ArrayIndexOutOfBoundsException rather than doing nothing.
        if (packets.length == 0) {
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        }

        // Each element is cast to Packet, so any other object fails with ClassCastException;
        // packets are sent in argument order.
        for (Object packet : packets) {
            ((CraftPlayer) player).getHandle().c.b((Packet<?>) packet);
        }
    }

    @Override
    public void broadcastPacket(Object... packets) {
        // This check comes first, so with nobody online even an empty packet list returns quietly
        // instead of throwing.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }

        if (packets.length == 0) {
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        }

        // Each player receives all the packets in order before the next player gets any.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (Object packet : packets) {
                ((CraftPlayer) player).getHandle().c.b((Packet<?>) packet);
            }
        }
    }

    @Override
    public PacketListener getPacketHelper() {
        return packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack item, String texture) {
        // Both overloads delegate to this version's PacketHelper.
        return PacketHelper.setItemProfileSkin(item, texture);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack item, GameProfile gameProfile) {
        return PacketHelper.setItemProfileSkin(item, gameProfile);
    }
}
