/*
 * Builds the NPC entities (people, mobs, armor stands) for IEntityCreator and sends raw packet
 * objects to players through each CraftPlayer handle. Building the creator also creates one
 * SnakePacketListener and registers it as a Bukkit event listener. getPacketHelper returns that
 * same instance. Head-texture calls go straight to PacketHelper.
 */
package com.lorvelio.servernpc.nms.v1_18_R2;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_18_R2.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_18_R2.entities.Mob;
import com.lorvelio.servernpc.nms.v1_18_R2.entities.Person;
import com.lorvelio.servernpc.nms.v1_18_R2.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_18_R2.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    private final PacketListener packetListener;

    /**
     * The plugin passed here both feeds the listener and owns its registration, so Bukkit stops
     * delivering its events when that plugin is disabled.
     */
    public EntityCreator(IServerNPC plugin) {
        packetListener = new SnakePacketListener(plugin);
        Bukkit.getPluginManager().registerEvents(packetListener, plugin);
    }

    @Override
    public IPerson createPerson(NPCSettings npcSettings, @Nullable SkinData skinData, int entityID) {
        return new Person(npcSettings, skinData, entityID);
    }

    @Override
    public IMob createMob(NPCSettings npcSettings, EntityType entityType) {
        return new Mob(npcSettings, entityType);
    }

    @Override
    public IArmorStand createArmorStand(Location location) {
        return new ArmorStand(location);
    }

    @Override
    public void sendPacket(Player player, Object... packet) {
        // An empty varargs call throws before anything is sent. Each element must be a Packet and
        // the player a CraftPlayer, or the casts throw ClassCastException.
        if (packet.length <= 0) {
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        }
        for (Object s : packet) {
            ((CraftPlayer) player).getHandle().b.a((Packet<?>) s);
        }
    }

    @Override
    public void broadcastPacket(Object... packet) {
        // With nobody online this returns before the empty-array check, so an empty call throws
        // only when at least one player is online.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        if (packet.length <= 0) {
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        }
        // Every online player gets all packets in argument order, whatever world they are in.
        // Mob.broadcastPacket instead skips players outside the mob's world.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (Object s : packet) {
                ((CraftPlayer) player).getHandle().b.a((Packet<?>) s);
            }
        }
    }

    @Override
    public PacketListener getPacketHelper() {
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
