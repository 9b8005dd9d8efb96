/*
 * Shows an NPC of a non-player entity type through an IMob that the plug-in's entity creator makes
 * for the given type, and the base class sends the packets listed here. There is no player-list
 * entry to send first, so showing starts with the spawn and metadata, then the rotation and
 * equipment. Hiding sends only the destroy packet. Every state change and the deletion go to the
 * mob, and a glow change is re-sent to the current viewers.
 */
package com.lorvelio.servernpc.entities.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.servernpc.ServerNPC;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An NPC of any entity type but a player, built on the adapter's mob.
 */
public class NPCMob extends NPCEntity {

    private final IMob mob;

    public NPCMob(ServerNPC plugin, NPCSettings settings, EntityType type) {
        super(plugin, settings);
        this.mob = plugin.getEntityCreator().createMob(settings, type);
        // Registering waits until mob is set, since getUUID, getEntityID and the show packets read
        // it.
        plugin.getEntityManager().addWorldEntity(this);
    }

    @Override
    protected List<SnakePacketQueue> getShowPackets(Player player) {
        List<SnakePacketQueue> queue = Lists.newArrayList();
        // Spawn and metadata go in one entry, so the watched values arrive with the body.
        queue.add(new SnakePacketQueue(new Object[]{mob.getSpawnPacket(), mob.getEntityMetadata()}, player, false, 0));
        queue.add(new SnakePacketQueue(mob.getRotationPacket(), player, false, 0));
        queue.addAll(mob.setEquipment(player));
        return queue;
    }

    @Override
    protected Object[] getHidePackets() {
        return new Object[]{mob.getDestroyPacket()};
    }

    @Override
    protected void deleteEntity() {
        mob.delete();
    }

    @Override
    public NPCType getType() {
        // Every entity type passed in gives MOB; this class keeps no field for the Bukkit type.
        return NPCType.MOB;
    }

    @Override
    public UUID getUUID() {
        return mob.getUUID();
    }

    @Override
    public int getEntityID() {
        return mob.getEntityID();
    }

    /**
     * Only a look-close NPC turns: the packet listener turns its head to each player it is sent to.
     */
    @Override
    public void lookAt(Player player) {
        if (settings.getLookSettings().isLookClose()) mob.rotateHead(player);
    }

    @Override
    public void setDefaultLooking(Player player) {
        mob.rotateHead(player);
    }

    @Override
    public void equip(ItemSlot slot, ItemStack itemStack) {
        mob.equip(slot, itemStack);
    }

    @Override
    public void setGlowing(boolean glowing) {
        mob.setGlowing(glowing);
        updateMetadata(mob.getEntityMetadata());
    }

    @Override
    public boolean isDeleted() {
        return mob.isDeleted();
    }
}
