/*
 * Factory for the v1_20_R2 server. It creates persons, mobs and armor stands, sends raw packets to
 * players and applies head textures. The constructor creates one packet listener and registers it
 * for Bukkit events. That same instance is returned by getPacketHelper, and head textures go
 * through PacketHelper.
 */
package com.lorvelio.servernpc.nms.v1_20_R2;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R2.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_20_R2.entities.Mob;
import com.lorvelio.servernpc.nms.v1_20_R2.entities.Person;
import com.lorvelio.servernpc.nms.v1_20_R2.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_20_R2.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    private final PacketListener packetListener;

    public EntityCreator(IServerNPC plugin) {
        this.packetListener = new SnakePacketListener(plugin);
        Bukkit.getPluginManager().registerEvents(packetListener, plugin);
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int entityID) {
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
    public void sendPacket(Player player, Object... packet) {
        // An empty packet list is rejected with an exception, not ignored.
        if (packet.length == 0)
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        // Each argument is cast to Packet, so a non-packet object throws ClassCastException
        // partway through and stops the remaining sends.
        for (Object o : packet) ((CraftPlayer) player).getHandle().c.b((Packet<?>) o);
    }

    @Override
    public void broadcastPacket(Object... packet) {
        // With nobody online this returns before the empty check, so an empty call does not throw
        // then.
        if (Bukkit.getOnlinePlayers().isEmpty())
            return;
        if (packet.length == 0)
            throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");
        // Players form the outer loop: each player receives every packet, in argument order,
        // before the next player.
        for (Player player : Bukkit.getOnlinePlayers())
            for (Object o : packet) ((CraftPlayer) player).getHandle().c.b((Packet<?>) o);
    }

    @Override
    public PacketListener getPacketHelper() {
        return packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String base64) {
        return PacketHelper.setItemProfileSkin(itemStack, base64);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile profile) {
        return PacketHelper.setItemProfileSkin(itemStack, profile);
    }


}
