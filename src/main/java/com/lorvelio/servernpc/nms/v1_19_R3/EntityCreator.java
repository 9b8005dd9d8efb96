/*
 * Builds NPC entities and sends raw packets for the rest of the plugin. The constructor creates
 * one SnakePacketListener and registers it for Bukkit events under the given plugin, and
 * getPacketHelper later returns that same instance. Entity creation hands the settings straight to
 * the Person, Mob and ArmorStand constructors. The two setHeadTexture overloads defer to
 * PacketHelper.
 */
package com.lorvelio.servernpc.nms.v1_19_R3;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_19_R3.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_19_R3.entities.Mob;
import com.lorvelio.servernpc.nms.v1_19_R3.entities.Person;
import com.lorvelio.servernpc.nms.v1_19_R3.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_19_R3.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    private final PacketListener packetListener;

    public EntityCreator(IServerNPC iServerNPC) {
        packetListener = new SnakePacketListener(iServerNPC);
        Bukkit.getPluginManager().registerEvents(packetListener, iServerNPC);
    }

    @Override
    public IPerson createPerson(NPCSettings npcSettings, @Nullable SkinData skinData, int entityID) {
        return new Person(npcSettings, skinData, entityID);
    }

    @Override
    public IMob createMob(NPCSettings npcSettings, EntityType type) {
        return new Mob(npcSettings, type);
    }

    @Override
    public IArmorStand createArmorStand(Location location) {
        return new ArmorStand(location);
    }

    @Override
    public void sendPacket(Player player, Object... packets) {
        // An empty call throws. Each argument must be an NMS Packet or the cast fails, and packets
        // go out in argument order.
        if (packets.length == 0) throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        for (Object packet : packets) {
            ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
        }
    }

    @Override
    public void broadcastPacket(Object... packets) {
        // This early return comes before the length check, so an empty call with nobody online
        // does not throw.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        if (packets.length == 0) throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        // Unlike Mob.broadcastPacket, every online player receives the packets whatever world they
        // are in, each getting all packets in order.
        for (Player all : Bukkit.getOnlinePlayers()) {
            for (Object packet : packets) {
                ((CraftPlayer) all).getHandle().b.a((Packet<?>) packet);
            }
        }
    }

    @Override
    public PacketListener getPacketHelper() {
        // Returns the packet listener made in the constructor, not a PacketHelper.
        return packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String texture) {
        return PacketHelper.setItemProfileSkin(itemStack, texture);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile profile) {
        return PacketHelper.setItemProfileSkin(itemStack, profile);
    }
}
