/*
 * Holds one mob NPC's server entity and builds its spawn, destroy, metadata and rotation packets.
 * They are typed Object because the packet classes belong to the running server version.
 */
package com.lorvelio.npcapi.nms.entities;

import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The server side of a mob NPC: its entity and the packets that show it.
 */
public interface IMob {

    void constructor(Location location);

    void rotateHead(Player player);

    void teleportEntity(Location location);

    void equip(ItemSlot slot, ItemStack itemStack);

    void setGlowing(boolean glowing);

    NPCSettings getNpcSettings();

    int getEntityID();

    UUID getUUID();

    String getName();

    Object getSpawnPacket();

    Object getDestroyPacket();

    Object getEntityMetadata();

    Object getRotationPacket();

    /**
     * Equipment comes back as queue entries, each naming the player and whether its packets wait
     * for a delay.
     */
    List<SnakePacketQueue> setEquipment(Player player);

    World getWorld();

    Location getLocation();

    boolean isDeleted();

    void delete();
}
