/*
 * Implements IEntityCreator: it creates NPC entities, sends raw packets to players and sets head
 * textures. The constructor builds one SnakePacketListener and registers it for Bukkit events, and
 * getPacketHelper hands out that same listener. The create methods pass their arguments straight
 * to the Person, Mob and ArmorStand constructors, and the texture methods delegate to
 * PacketHelper.
 */
package com.lorvelio.servernpc.nms.v1_17_R1;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_17_R1.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_17_R1.entities.Mob;
import com.lorvelio.servernpc.nms.v1_17_R1.entities.Person;
import com.lorvelio.servernpc.nms.v1_17_R1.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_17_R1.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator
{

    private final PacketListener packetListener;

    public EntityCreator(IServerNPC plugin)
    {
        packetListener = new SnakePacketListener(plugin);

        Bukkit.getPluginManager().registerEvents( packetListener, plugin );
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int entityId)
    {
        return new Person( settings, skinData, entityId );
    }

    @Override
    public IMob createMob(NPCSettings settings, EntityType entityType)
    {
        return new Mob( settings, entityType );
    }

    @Override
    public IArmorStand createArmorStand(Location location)
    {
        return new ArmorStand( location );
    }

    /**
     * Each object is cast to Packet and sent to the player in argument order. A non-Packet
     * argument throws ClassCastException, and a call with no packets throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void sendPacket(Player player, Object... packets)
    {
        if ( packets.length == 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "Please send a minimum of one packet" );
        }

        for ( Object object : packets )
        {
            ((CraftPlayer) player).getHandle().b.sendPacket( (Packet) object );
        }
    }

    @Override
    public void broadcastPacket(Object... packets)
    {
        // This check comes before the length check, so an empty packet list throws only when at
        // least one player is online.
        if ( Bukkit.getOnlinePlayers().isEmpty() )
        {
            return;
        }

        if ( packets.length == 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "Please send a minimum of one packet" );
        }

        // Every online player receives all the packets in argument order, one player after
        // another, so three players and two packets make six sends.
        for ( Player player : Bukkit.getOnlinePlayers() )
        {
            for ( Object object : packets )
            {
                ((CraftPlayer) player).getHandle().b.sendPacket( (Packet) object );
            }
        }
    }

    /**
     * Returns the SnakePacketListener created in the constructor, not a PacketHelper.
     */
    @Override
    public PacketListener getPacketHelper()
    {
        return packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String texture)
    {
        return PacketHelper.setItemProfileField( itemStack, texture );
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile profile)
    {
        return PacketHelper.setItemProfileField( itemStack, profile );
    }
}
