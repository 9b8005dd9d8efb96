/*
 * Bridges the version-neutral NPC API to v1_20_R4 server classes: it builds NPC entity objects,
 * sends raw packets through each player's handle, and sets skull textures through PacketHelper.
 * The constructor creates a single SnakePacketListener and registers it for Bukkit events under
 * the given plugin, so its handlers stay live for the creator's lifetime. getPacketHelper hands
 * out that same instance.
 */
package com.lorvelio.servernpc.nms.v1_20_R4;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R4.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_20_R4.entities.Mob;
import com.lorvelio.servernpc.nms.v1_20_R4.entities.Person;
import com.lorvelio.servernpc.nms.v1_20_R4.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_20_R4.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {
    private final PacketListener packetListener;

    public EntityCreator(IServerNPC serverNPC) {
        packetListener = new SnakePacketListener(serverNPC);
        Bukkit.getPluginManager().registerEvents(packetListener, serverNPC);
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int entityID) {
        // entityID is passed through as given; the creator keeps no reference to the objects it
        // builds.
        return new Person(settings, skinData, entityID);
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
        // An empty call is rejected with an exception. Each element must be a Packet and the
        // player a CraftPlayer, or the cast throws ClassCastException partway through, after
        // earlier packets have already been handed on.
        if(packets.length == 0) throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        for(Object packet : packets) {
            ((CraftPlayer) player).getHandle().c.b((Packet<?>) packet);
        }
    }

    @Override
    public void broadcastPacket(Object... packets) {
        // This check comes before the length check, so an empty packet list with nobody online
        // returns quietly instead of throwing.
        if(Bukkit.getOnlinePlayers().isEmpty()) return;

        if(packets.length == 0) throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");

        // Each player gets every packet in the given order before the next player is served; for
        // example, 3 players and 2 packets make 6 sends.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            for(Object packet : packets) {
                ((CraftPlayer) onlinePlayer).getHandle().c.b((Packet<?>) packet);
            }
        }
    }

    @Override
    public PacketListener getPacketHelper() {
        return packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String texture) {
        // Both overloads forward unchanged to PacketHelper and return the item it gives back.
        return PacketHelper.setItemProfileSkin(itemStack, texture);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile gameProfile) {
        return PacketHelper.setItemProfileSkin(itemStack, gameProfile);
    }
}
