/*
 * Holds one player NPC's entity and profile and builds the packets that show it: add and remove
 * tables, spawn, metadata, rotation, arm swing and destroy.
 */
package com.lorvelio.npcapi.nms.entities;

import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.skins.SkinData;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The server side of a player NPC: its entity, profile and the packets that show it.
 */
public interface IPerson {

    void respawn(Location location);

    Object getSwingArmPacket();

    Object getAddTablesPacket();

    Object getSpawnPacket();

    Object getRemoveTablesPacket();

    Object getDestroyPacket();

    Object getEntityMetadata();

    Object getRotationPacket();

    /**
     * Equipment packets come back per player as queue entries, so some of them can be sent after a
     * delay.
     */
    List<SnakePacketQueue> setEquipment(Player player);

    void rotateHead(Player player);

    void teleportEntity(Location location);

    void setGlowing(boolean glowing);

    void setSkinData(SkinData skinData);

    int getEntityID();

    UUID getUUID();

    void sendAnimation(int id);

    void equip(ItemSlot slot, ItemStack itemStack);

    boolean isDeleted();

    void delete();
}
