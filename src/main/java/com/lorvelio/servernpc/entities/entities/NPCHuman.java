/*
 * Shows a player-shaped NPC by handing every packet and state change to an IPerson that the
 * plug-in's entity creator builds from the settings and the skin. The base class sends the packets
 * this class lists. On show, the player-list entry goes first, then the body with its watched
 * values, then its rotation and equipment. On hide, the destroy packet and the list removal go
 * together. Glow, equipment, head turns and deletion act on the person, and a glow change is
 * re-sent to the current viewers.
 */
package com.lorvelio.servernpc.entities.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.PlayerNPC;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player-shaped NPC wearing its skin, built on the adapter's person.
 */
public class NPCHuman extends NPCEntity implements PlayerNPC {

    private final SkinData skinData;
    private final IPerson person;

    public NPCHuman(ServerNPC plugin, NPCSettings settings, SkinData skinData) {
        super(plugin, settings);
        this.skinData = skinData;
        // By now the base constructor has set up the hologram; the person is built from the same
        // settings and the given skin.
        this.person = plugin.getEntityCreator().createPerson(settings, skinData, 0);
        // Registering comes last: until person is assigned, getUUID, getEntityID and the show
        // packets would fail on it.
        plugin.getEntityManager().addWorldEntity(this);
    }

    /**
     * The player-list entry goes first, so the client knows the skin when the body spawns.
     */
    @Override
    protected List<SnakePacketQueue> getShowPackets(Player player) {
        List<SnakePacketQueue> queue = Lists.newArrayList();
        queue.add(new SnakePacketQueue(person.getAddTablesPacket(), player, false, 0));
        // Spawn and metadata share one queue entry, so the watched values go out with the body.
        queue.add(new SnakePacketQueue(new Object[]{person.getSpawnPacket(), person.getEntityMetadata()}, player, false, 0));
        queue.add(new SnakePacketQueue(person.getRotationPacket(), player, false, 0));
        // The person builds the equipment entries for this player; they come last, after the body
        // exists.
        queue.addAll(person.setEquipment(player));
        return queue;
    }

    @Override
    protected Object[] getHidePackets() {
        return new Object[]{person.getDestroyPacket(), person.getRemoveTablesPacket()};
    }

    @Override
    protected void deleteEntity() {
        person.delete();
    }

    @Override
    public SkinData getSkinData() {
        return skinData;
    }

    @Override
    public NPCType getType() {
        return NPCType.PLAYER;
    }

    @Override
    public UUID getUUID() {
        return person.getUUID();
    }

    @Override
    public int getEntityID() {
        return person.getEntityID();
    }

    /**
     * Only a look-close NPC turns: the packet listener turns its head to each player it is sent to.
     */
    @Override
    public void lookAt(Player player) {
        if (settings.getLookSettings().isLookClose()) person.rotateHead(player);
    }

    @Override
    public void setDefaultLooking(Player player) {
        // Unlike lookAt, this turns the head whatever the look-close setting says.
        person.rotateHead(player);
    }

    @Override
    public void equip(ItemSlot slot, ItemStack itemStack) {
        person.equip(slot, itemStack);
    }

    @Override
    public void setGlowing(boolean glowing) {
        person.setGlowing(glowing);
        // Players shown the NPC later get the new glow through getEntityMetadata in their show
        // packets; this call re-sends it to the players already watching.
        updateMetadata(person.getEntityMetadata());
    }

    @Override
    public boolean isDeleted() {
        return person.isDeleted();
    }
}
