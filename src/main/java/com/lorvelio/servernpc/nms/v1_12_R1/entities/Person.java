/*
 * Builds a server-side player entity for an NPC from its settings and skin data, and keeps the
 * packets that show, list, rotate and remove it so other code can fetch and send them. The
 * constructor spawns the hologram if there is one and then calls respawn. respawn stores the NMS
 * server and world, calls createEntity and rebuilds every cached packet from the new entity.
 * teleportEntity, sendAnimation and equip push packets straight to online players in the NPC's
 * world, while setEquipment only returns queued equipment packets for one player. delete marks the
 * object deleted and drops its entity, profile and most cached packets.
 */
package com.lorvelio.servernpc.nms.v1_12_R1.entities;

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
import com.mojang.authlib.properties.PropertyMap;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.v1_12_R1.DataWatcherObject;
import net.minecraft.server.v1_12_R1.DataWatcherRegistry;
import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.MinecraftServer;
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_12_R1.PacketPlayOutAnimation;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_12_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_12_R1.PlayerInteractManager;
import net.minecraft.server.v1_12_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Server-side player entity used as an NPC; packets are built once per respawn and handed out
 * through the getters, so they reflect the entity as it was at the last respawn (teleportEntity
 * rebuilds the spawn and head rotation packets).
 */
public class Person implements IPerson {
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private PlayerInteractManager playerInteractManager;
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    /**
     * The player-info packets that add the NPC to a client's player list and take it off again;
     * clients need the profile from the add packet to render a named entity spawn.
     */
    private PacketPlayOutPlayerInfo addTablesPacket,removeTablesPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;
    private Location location;
    /**
     * Set only by delete and never reset, so a deleted Person stays deleted.
     */
    private boolean isDeleted;
    private final NPCSettings npcSettings;
    /**
     * Holds the constructor's value until the first respawn, then the id of the last built entity,
     * which createEntity hands to the next entity it builds.
     */
    private int entityID;


    /**
     * npcSettings is assigned before getGameProfile because that method reads it, and the profile
     * must exist before respawn because createEntity builds the entity from it.
     */
    public Person(NPCSettings settings, SkinData skinData, int entityID) {
        this.npcSettings = settings;
        this.gameProfile = getGameProfile(skinData);
        this.hologram = settings.getHologram();
        this.entityID = entityID;
        if (hologram!=null) hologram.spawn();
        respawn(settings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;

        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        // A location without a world fails here with a NullPointerException before any field
        // changes.
        WorldServer worldServer = (((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle());
        PlayerInteractManager playerInteractManager = new PlayerInteractManager(worldServer);


        this.nmsServer = server;
        this.nmsWorld = worldServer;
        this.playerInteractManager = playerInteractManager;
        createEntity();


        // The entry is set before the spawn packet below is built from the entity, and
        // getEntityMetadata later sends the data watcher that holds it.
        this.npcEntity.getDataWatcher().set(new DataWatcherObject<>(13, DataWatcherRegistry.a), (byte) 0x7F);
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        // The id is read back after the entity is built, so when the constructor was given 0 the
        // field now holds the server-assigned id.
        this.entityID = this.npcEntity.getId();
        this.addTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, this.npcEntity);
        this.removeTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, this.npcEntity);
        // Yaw in degrees is scaled to 256 steps per turn, so yaw 90 becomes 64 and yaw 270 becomes
        // 192, which the byte cast stores as -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) ((this.location.getYaw() * 256.0F) / 360.0F));
        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity,0);
        // The destroy packet is bound to this entity's id, so it removes only the entity built by
        // this respawn.
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.npcEntity.getId());


    }

    @Override
    public Object getSwingArmPacket() {
        return swingArmPacket;
    }

    /**
     * Players in other worlds are skipped, using the world of the NPC's current location.
     */
    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!getWorld().equals(player.getWorld())) continue;
            sendPacket(player, packet);
        }
    }

    public void createEntity() {
        this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.gameProfile, this.playerInteractManager);
        // A zero id skips the call, so the entity keeps the id the server gave it.
        if (entityID!=0) this.npcEntity.h(entityID);
        this.npcEntity.setLocation(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // Glowing comes from settings at build time; setGlowing later changes only the live entity
        // and sends nothing.
        this.npcEntity.g(npcSettings.getGlowingSettings().isGlowing());
    }

    public void setSeated(boolean seat) {

    }

    private GameProfile getGameProfile(SkinData skinData) {
        UUID uuid = npcSettings.getUniqueId();
        // Names are cut to at most 16 characters, so a 20-character display name keeps its first
        // 16 and a shorter one is used whole.
        String name = npcSettings.getDisplayName().substring(0, Math.min(npcSettings.getDisplayName().length(), 16));
        GameProfile gameProfile = new GameProfile(uuid, name);
        PropertyMap properties = gameProfile.getProperties();
        // The skin value and signature go into the profile's textures property, which clients read
        // to draw the skin.
        properties.put("textures", new Property("textures", skinData.getValue(), skinData.getSignature()));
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

    @Override
    public Object getEntityMetadata() {
        // Unlike the other getters, this builds a new packet on each call from the entity's
        // current data watcher.
        return new PacketPlayOutEntityMetadata(this.npcEntity.getId(), this.npcEntity.getDataWatcher(), true);
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        ItemStack headItem = npcSettings.getInventorySettings().getHelmet();
        ItemStack chestItem = npcSettings.getInventorySettings().getChest();
        ItemStack legsItem = npcSettings.getInventorySettings().getLegs();
        ItemStack bootItem = npcSettings.getInventorySettings().getBoots();
        ItemStack handItem = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHandItem = npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> packetList = Lists.newArrayList();
        if (!headItem.getType().equals(XMaterial.AIR.parseMaterial())) {packetList.add(new SnakePacketQueue(getEquip(ItemSlot.HELMET, headItem),player,false,0));}
        if (!chestItem.getType().equals(XMaterial.AIR.parseMaterial())) {packetList.add(new SnakePacketQueue(getEquip(ItemSlot.CHEST_PLATE, chestItem),player,false,0));}
        if (!legsItem.getType().equals(XMaterial.AIR.parseMaterial())) {packetList.add(new SnakePacketQueue(getEquip(ItemSlot.LEGGINGS, legsItem),player,false,0));}
        if (!bootItem.getType().equals(XMaterial.AIR.parseMaterial())) {packetList.add(new SnakePacketQueue(getEquip(ItemSlot.BOOTS, bootItem),player,false,0));}
        if (!handItem.getType().equals(XMaterial.AIR.parseMaterial())) {packetList.add(new SnakePacketQueue(getEquip(ItemSlot.HAND, handItem),player,false,0));}
        if (!offHandItem.getType().equals(XMaterial.AIR.parseMaterial())) {packetList.add(new SnakePacketQueue(getEquip(ItemSlot.OFF_HAND, offHandItem),player,false,0));}
        return packetList;
    }

    public Packet<PacketListenerPlayOut> getEquip(ItemSlot slotType, ItemStack itemStack) {
        // The slot name must match an EnumItemSlot constant exactly, or valueOf throws
        // IllegalArgumentException.
        return new PacketPlayOutEntityEquipment(this.npcEntity.getId(), EnumItemSlot.valueOf(slotType.getName()), CraftItemStack.asNMSCopy(itemStack));
    }

    public World getWorld() {
        return this.location.getWorld();
    }

    @Override
    public void rotateHead(final Player player) {
        // Sends to this one player only: first the body look, then the head rotation, both from
        // the stored location.
        List<Packet<?>> rotationPackets = getRotationPackets();
        sendPacket(player, rotationPackets.get(0));
        sendPacket(player, rotationPackets.get(1));
    }

    private List<Packet<?>> getRotationPackets() {
        Location cloned = this.location.clone();
        // Pitch gets the same 256/360 scaling as yaw.
        PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.getId(), (byte) ((cloned.getYaw() * 256.0F) / 360.0F), (byte) ((cloned.getPitch() * 256.0F) / 360.0F), true);
        // The head rotation is built from the same stored location as the look packet above, so
        // both agree on yaw.
        PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) ((this.location.getYaw() * 256.0F) / 360.0F));
        return Lists.newArrayList(look, headRotation);
    }

    @Override
    public void teleportEntity(Location loc) {
        // The location is stored first because getRotationPackets reads it, so the rotation
        // packets already face the new direction.
        this.location = loc;
        List<Packet<?>> rotationPackets = getRotationPackets();
        this.npcEntity.setLocation(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        // The cached head rotation is the second entry from getRotationPackets, the
        // PacketPlayOutEntityHeadRotation.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        PacketPlayOutEntityTeleport teleportPacket = new PacketPlayOutEntityTeleport(this.npcEntity);
        // Players in the new location's world get the body look, then the head rotation, then the
        // teleport.
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(teleportPacket);
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        npcEntity.g(isGlowing);
    }

    @Override
    public void setSkinData(SkinData data) {
        // Only the stored profile changes; the live entity and its cached packets keep the old
        // skin until the next respawn calls createEntity.
        this.gameProfile = getGameProfile(data);
    }

    @Override
    public int getEntityID() {
        // Reads the id from the live entity, not from the entityID field.
        return npcEntity.getId();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.getUniqueID();
    }

    @Override
    public void sendAnimation(int animation) {
        broadcastPacket(new PacketPlayOutAnimation(this.npcEntity, animation));
    }

    @Override
    public void equip(ItemSlot slot, ItemStack itemStack) {
        broadcastPacket(getEquip(slot,itemStack));
    }

    private void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public void delete() {
        // swingArmPacket and destroyPacket are left in place; only the entity, profile, world,
        // server, hologram and the other cached packets are dropped.
        this.isDeleted = true;
        this.nmsWorld = null;
        this.nmsServer = null;
        this.npcEntity = null;
        this.gameProfile = null;
        this.spawnPacket = null;
        this.rotationPacket = null;
        this.addTablesPacket = null;
        this.removeTablesPacket = null;
        if (this.hologram!=null) this.hologram.delete();
        this.hologram = null;
    }
}
