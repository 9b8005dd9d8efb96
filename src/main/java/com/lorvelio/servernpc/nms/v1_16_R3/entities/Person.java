/*
 * Builds a server-side player entity for one NPC and keeps ready-made packets for showing,
 * listing, hiding and animating it on clients. The constructor makes the skin-bearing GameProfile
 * and spawns the hologram. It then calls respawn, which creates the EntityPlayer and caches the
 * spawn, tab-list, head-rotation, arm-swing and destroy packets that callers fetch through the
 * Object getters and send themselves. teleportEntity, sendAnimation and equip instead broadcast
 * fresh packets to every online player in the NPC's world. The profile must exist before respawn
 * runs, and delete nulls the entity, so methods that read the entity must be called before delete.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.utils.XSeries.XMaterial;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.DataWatcherRegistry;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.MinecraftServer;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R3.PacketPlayOutAnimation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_16_R3.PlayerInteractManager;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Person implements IPerson {

    private final NPCSettings npcSettings;
    private boolean isDeleted;
    /**
     * Zero means no id has been chosen yet. createEntity only hands a nonzero value to d on the
     * new entity, and respawn then overwrites this field with the entity's own id.
     */
    private int entityID;
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private PlayerInteractManager playerInteractManager;
    /**
     * The live entity is rebuilt by each respawn and nulled by delete, so the id, UUID, metadata,
     * rotation and equipment methods all need it to be non-null.
     */
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    private PacketPlayOutPlayerInfo addTablesPacket;
    private PacketPlayOutPlayerInfo removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;

    /**
     * npcSettings is assigned first because getGameProfile reads the UUID and display name from
     * it. The profile must then exist before respawn, which builds the entity from it.
     */
    public Person(NPCSettings npcSettings, SkinData skinData, int entityID) {
        this.npcSettings = npcSettings;
        this.gameProfile = getGameProfile(skinData);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;
        if (this.hologram != null) {
            this.hologram.spawn();
        }
        respawn(npcSettings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;
        this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        // requireNonNull makes a location without a world fail here with NullPointerException,
        // rather than later inside the NMS code.
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
        this.playerInteractManager = new PlayerInteractManager(this.nmsWorld);
        // createEntity must come after the server, world and interact manager are set, because the
        // EntityPlayer constructor takes all three.
        createEntity();
        // The watcher entry is written before any packet is built. getEntityMetadata later
        // serializes the whole watcher, so this value travels with it.
        this.npcEntity.getDataWatcher().set(new DataWatcherObject<>
                (0x10, DataWatcherRegistry.a), (byte) 127);
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        // Reading the id back keeps the field equal to the live entity's id, and the next respawn
        // hands that id to createEntity again.
        this.entityID = this.npcEntity.getId();
        this.addTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, this.npcEntity);
        this.removeTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, this.npcEntity);
        // Yaw in degrees becomes a byte counting 1/256 turns: 90 gives 64, and 270 gives 192,
        // which the cast wraps to -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (this.location.getYaw() * 256.0F / 360.0F));
        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity, 0);
        // Every packet above is built once per respawn and handed out as is; after a profile change
        // they stay stale until respawn runs again (teleportEntity rebuilds the spawn and head
        // rotation packets).
        this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.getId());
    }

    @Override
    public Object getSwingArmPacket() {
        return swingArmPacket;
    }

    /**
     * Sends to each online player whose world equals the NPC's location world; players in other
     * worlds get nothing.
     */
    private void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!this.getWorld().equals(player.getWorld())) continue;
            this.sendPacket(player, packet);
        }
    }


    /**
     * A fresh EntityPlayer is built from the current gameProfile each time. This is why a profile
     * set by setSkinData only takes effect after the next respawn.
     */
    private void createEntity() {
        this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.gameProfile, this.playerInteractManager);
        // With entityID still 0 this step is skipped, and the entity keeps the id it was
        // constructed with.
        if (this.entityID != 0) this.npcEntity.d(this.entityID);
        this.npcEntity.setLocation(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The glowing flag from the settings is passed to i here, and setGlowing later passes its
        // own flag to the same call.
        this.npcEntity.i(this.npcSettings.getGlowingSettings().isGlowing());
    }

    /**
     * The profile carries the NPC's UUID and display name plus a single textures property built
     * from the skin value and signature.
     */
    private GameProfile getGameProfile(SkinData skinData) {
        String displayName;
        UUID uuid = this.npcSettings.getUniqueId();
        displayName = this.npcSettings.getDisplayName();
        // Names are cut to at most 16 characters: a 20-character name keeps its first 16, and a
        // 10-character name is unchanged.
        displayName = displayName.substring(0, Math.min(this.npcSettings.getDisplayName().length(), 16));
        GameProfile gameProfile = new GameProfile(uuid, displayName);
        gameProfile.getProperties().put("textures", new Property("textures", skinData.getValue(), skinData.getSignature()));
        return gameProfile;
    }

    @Override
    public Object getAddTablesPacket() {
        return addTablesPacket;
    }

    @Override
    public Object getSpawnPacket() {
        return spawnPacket;
    }

    @Override
    public Object getRemoveTablesPacket() {
        return removeTablesPacket;
    }

    @Override
    public Object getDestroyPacket() {
        return destroyPacket;
    }

    /**
     * Unlike the cached getters, this builds a new packet on each call, so it carries whatever the
     * entity's watcher holds at that moment.
     */
    @Override
    public Object getEntityMetadata() {
        return new PacketPlayOutEntityMetadata(npcEntity.getId(), this.npcEntity.getDataWatcher(), true);
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    /**
     * Collects every slot whose item is not air into one equipment packet queued for the given
     * player. When all six slots are air, the returned list is empty and nothing is queued.
     */
    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> pairList = Lists.newArrayList();
        ItemStack helmet = this.npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = this.npcSettings.getInventorySettings().getChest();
        ItemStack legs = this.npcSettings.getInventorySettings().getLegs();
        ItemStack boots = this.npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = this.npcSettings.getInventorySettings().getMainHand();
        ItemStack secondHand = this.npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> packetQueueList = Lists.newArrayList();
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairList.add(getPairedItems(ItemSlot.HELMET, helmet));
        }
        if (!chest.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairList.add(getPairedItems(ItemSlot.CHEST_PLATE, chest));
        }
        if (!legs.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairList.add(getPairedItems(ItemSlot.LEGGINGS, legs));
        }
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairList.add(getPairedItems(ItemSlot.BOOTS, boots));
        }
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairList.add(getPairedItems(ItemSlot.HAND, mainHand));
        }
        if (!secondHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairList.add(getPairedItems(ItemSlot.OFF_HAND, secondHand));
        }

        // A single packet covers all non-air slots, so the client receives the whole outfit at
        // once.
        if (!pairList.isEmpty()) {
            packetQueueList.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(npcEntity.getId(), pairList), player, false, 0));
        }

        return packetQueueList;
    }

    /**
     * Builds a one-slot equipment packet, which equip broadcasts to the NPC's world.
     */
    private Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack stack) {
        List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> pairList = Lists.newArrayList();
        pairList.add(getPairedItems(slot, stack));
        return (Packet<PacketListenerPlayOut>) new PacketPlayOutEntityEquipment(this.npcEntity.getId(), pairList);
    }

    private Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack> getPairedItems(ItemSlot slot, ItemStack stack) {
        // The slot's name, lowercased, is looked up with EnumItemSlot.fromName, and the Bukkit
        // stack is converted with asNMSCopy.
        return Pair.of(EnumItemSlot.fromName(slot.getName().toLowerCase()), CraftItemStack.asNMSCopy(stack));
    }

    private World getWorld() {
        return this.location.getWorld();
    }

    /**
     * Sends the body look and then the head rotation to this one player only, both taken from the
     * stored location.
     */
    @Override
    public void rotateHead(Player player) {
        List<Packet<?>> rotationPackets = getRotationPackets();
        sendPacket(player, rotationPackets.get(0));
        sendPacket(player, rotationPackets.get(1));
    }

    /**
     * Index 0 holds the body look and index 1 the head rotation; rotateHead and teleportEntity
     * both fetch the packets by these positions. Pitch uses the same byte scale as yaw, so 45
     * degrees becomes 32, and the look packet's on-ground flag is always true.
     */
    private List<Packet<?>> getRotationPackets() {
        Location clone = this.location.clone();
        PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                this.npcEntity.getId(),
                (byte) (clone.getYaw() * 256.0F / 360.0F),
                (byte) (clone.getPitch() * 256.0F / 360.0F),
                true
        );
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (this.location.getYaw() * 256.0F / 360.0F));
        return Lists.newArrayList(look, rotation);
    }

    /**
     * The new location is stored first so the rotation packets below are built from the new
     * angles.
     */
    @Override
    public void teleportEntity(Location location) {
        this.location = location;
        List<Packet<?>> rotationPackets = getRotationPackets();
        // The entity must be moved before the spawn and teleport packets are built, because both
        // are made from the entity itself.
        this.npcEntity.setLocation(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);
        // Broadcast order is body look, then head rotation, then the teleport carrying the new
        // position.
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(teleport);
    }

    /**
     * Passes the flag to i on the entity and sends nothing, so any client update has to come from
     * a packet the caller sends afterwards.
     */
    @Override
    public void setGlowing(boolean glowing) {
        this.npcEntity.i(glowing);
    }

    @Override
    public void setSkinData(SkinData skinData) {
        // Only the stored profile is replaced. The entity and the cached packets keep the old skin
        // until respawn rebuilds them.
        this.gameProfile = getGameProfile(skinData);
    }

    /**
     * Read from the entity rather than the entityID field, so this needs the entity that delete
     * nulls.
     */
    @Override
    public int getEntityID() {
        return this.npcEntity.getId();
    }

    @Override
    public UUID getUUID() {
        return this.npcEntity.getUniqueID();
    }

    /**
     * A new animation packet is built on each call and broadcast, with the int passed straight
     * into the packet.
     */
    @Override
    public void sendAnimation(int animation) {
        this.broadcastPacket(new PacketPlayOutAnimation(npcEntity, animation));
    }

    @Override
    public void equip(ItemSlot slot, ItemStack stack) {
        broadcastPacket(getEquip(slot, stack));
    }

    /**
     * The player must be a CraftPlayer and the Object an NMS Packet, or the casts throw
     * ClassCastException.
     */
    private void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public void delete() {
        // Marks the NPC deleted, deletes the hologram if there is one, and drops the references to
        // the entity, profile and most cached packets. Methods that read the entity cannot be used
        // after this.
        this.isDeleted = true;
        this.nmsWorld = null;
        this.nmsServer = null;
        this.npcEntity = null;
        this.gameProfile = null;
        this.spawnPacket = null;
        this.rotationPacket = null;
        this.addTablesPacket = null;
        this.removeTablesPacket = null;
        if (this.hologram != null) {
            this.hologram.delete();
        }
        this.hologram = null;
    }
}
