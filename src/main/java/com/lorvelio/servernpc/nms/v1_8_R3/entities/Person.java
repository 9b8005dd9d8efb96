/*
 * Represents a fake player that exists only as packets: it builds an NMS EntityPlayer from a game
 * profile carrying skin textures, then caches the spawn, tab-list, head-rotation, arm-swing and
 * destroy packets built from it. The constructor sets the settings, profile and hologram and then
 * calls respawn, which rebuilds the world handles, the entity and every cached packet from a
 * location. Equipment, rotation, teleport and animation methods build fresh packets from the
 * current entity and either return them, send them to one player or broadcast them to players in
 * the NPC's world. Lombok generates the getters and setters, and delete clears the shared state.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.entities;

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

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Data;
import lombok.SneakyThrows;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.MinecraftServer;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_8_R3.PacketPlayOutAnimation;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_8_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R3.PlayerInteractManager;
import net.minecraft.server.v1_8_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@Data
public class Person implements IPerson {

    private boolean isDeleted;
    /**
     * Comes from the constructor, where zero lets the entity keep its own id; after each respawn
     * it holds the id the entity reports.
     */
    private int entityID;
    /**
     * Where the NPC stands: createEntity places the entity here, and broadcastPacket uses this
     * location's world to choose players.
     */
    private Location location;
    private NPCSettings npcSettings;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private PlayerInteractManager playerInteractManager;
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;
    /**
     * Cached packets built by respawn from the current entity and not sent there; teleportEntity
     * refreshes the spawn and head rotation ones.
     */
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    private PacketPlayOutPlayerInfo addTablesPacket;
    private PacketPlayOutPlayerInfo removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;

    /**
     * npcSettings must be assigned before getGameProfile, which reads the unique id and display
     * name from it.
     */
    public Person(NPCSettings npcSettings, SkinData data, int entityID) {
        this.npcSettings = npcSettings;
        this.gameProfile = getGameProfile(data);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;

        if (hologram != null) {
            hologram.spawn();
        }

        respawn(npcSettings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;
        this.nmsServer = MinecraftServer.getServer();
        // A location without a world fails here with a NullPointerException.
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
        this.playerInteractManager = new PlayerInteractManager(nmsWorld);

        // createEntity reads nmsServer, nmsWorld and playerInteractManager, so the assignments
        // above must come first.
        this.createEntity();

        // Set on the entity before the spawn packet below is built from it.
        this.npcEntity.getDataWatcher().watch(10, (byte) 127);
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(npcEntity);

        // Reads back the id the entity ended up with, so the field agrees with the entity that
        // later packets are built from.
        this.entityID = npcEntity.getId();


        this.addTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, npcEntity);
        this.removeTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, npcEntity);
        // Yaw in degrees becomes steps of 256 per turn: 90 gives 90 * 256 / 360 = 64, and 270
        // gives 192, which the byte cast stores as -64, the same angle modulo 256.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((int) (getLocation().getYaw() * 256.0F / 360.0F)));
        this.swingArmPacket = new PacketPlayOutAnimation(npcEntity, 0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.getId());

    }

    /**
     * Players whose world differs from the NPC's world are skipped and get nothing.
     */
    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!getWorld().equals(player.getWorld())) continue;
            this.sendPacket(player, packet);
        }
    }

    public void createEntity() {
        this.npcEntity = new EntityPlayer(nmsServer, nmsWorld, gameProfile, playerInteractManager);

        // Zero means no id was chosen, so the call is skipped.
        if (entityID != 0) {
            this.npcEntity.d(entityID);
        }

        // Only positions the server-side object; nothing is sent to players here.
        this.npcEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public void setSeated(boolean seated) {

    }

    @SuppressWarnings("deprecation")
    private GameProfile getGameProfile(SkinData data) {
        java.util.UUID uniqueId = this.npcSettings.getUniqueId();
        // Profile names are limited to 16 characters
        String s = this.npcSettings.getDisplayName().substring(0, Math.min(this.npcSettings.getDisplayName().length(), 16));
        // A 20-character display name leaves s with its first 16 characters, while a 5-character
        // name stays whole because Math.min picks its length. The skin value and signature go in
        // as the textures property.
        GameProfile profile = new GameProfile(uniqueId, s);
        profile.getProperties().put("textures", new Property("textures", data.getValue(), data.getSignature()));
        return profile;
    }

    @Override
    public Object getEntityMetadata() {
        return new PacketPlayOutEntityMetadata(npcEntity.getId(), npcEntity.getDataWatcher(), true);
    }

    /**
     * Builds one queue entry per armour slot and the main hand, in helmet, chest, legs, boots,
     * hand order, all addressed to the given player. Slots holding air are left out, so a bare NPC
     * yields an empty list; nothing is sent here.
     */
    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        ItemStack helmet = this.npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = this.npcSettings.getInventorySettings().getChest();
        ItemStack legs = this.npcSettings.getInventorySettings().getLegs();
        ItemStack boots = this.npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = this.npcSettings.getInventorySettings().getMainHand();
        List<SnakePacketQueue> packetQueues = Lists.newArrayList();
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial()))
            packetQueues.add(new SnakePacketQueue(getEquip(ItemSlot.HELMET, helmet), player, false, 0));
        if (!chest.getType().equals(XMaterial.AIR.parseMaterial()))
            packetQueues.add(new SnakePacketQueue(getEquip(ItemSlot.CHEST_PLATE, chest), player, false, 0));
        if (!legs.getType().equals(XMaterial.AIR.parseMaterial()))
            packetQueues.add(new SnakePacketQueue(getEquip(ItemSlot.LEGGINGS, legs), player, false, 0));
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial()))
            packetQueues.add(new SnakePacketQueue(getEquip(ItemSlot.BOOTS, boots), player, false, 0));
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial()))
            packetQueues.add(new SnakePacketQueue(getEquip(ItemSlot.HAND, mainHand), player, false, 0));
        return packetQueues;
    }

    /**
     * The Bukkit stack becomes an NMS copy and the slot enum supplies the numeric slot; the id is
     * read from the current entity, so an entity must exist.
     */
    public Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack itemStack) {
        return (Packet<PacketListenerPlayOut>) new PacketPlayOutEntityEquipment(npcEntity.getId(), slot.getValue(), CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public void equip(ItemSlot slot, ItemStack itemStack) {
        // Goes to every player in the NPC's world, unlike setEquipment, which targets one player.
        broadcastPacket(getEquip(slot, itemStack));
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Reads the player's profile through reflection on getHandle and getProfile and copies all its
     * properties, skin textures included, onto a new profile with the given id and name. Only the
     * field changes; the live entity keeps its old profile until respawn calls createEntity again.
     */
    @SneakyThrows(ReflectiveOperationException.class)
    public void cloneProfile(Player player, UUID newUUID, String newName) {
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        GameProfile oldProfile = (GameProfile) handle.getClass().getMethod("getProfile").invoke(handle);
        final GameProfile newProfile = new GameProfile(newUUID, newName);
        newProfile.getProperties().putAll(oldProfile.getProperties());
        this.gameProfile = newProfile;
    }

    @Override
    public void rotateHead(Player player) {
        List<Packet<?>> packets = getRotationPackets();
        // The look packet goes first and the head rotation second, following the list order of
        // getRotationPackets.
        sendPacket(player, packets.get(0));
        sendPacket(player, packets.get(1));
    }

    /**
     * Index 0 turns the body by yaw and pitch, index 1 turns the head by yaw alone; both use the
     * 256-step encoding, so pitch 45 gives 32.
     */
    private List<Packet<?>> getRotationPackets() {
        Location finalLocation = this.location.clone();

        PacketPlayOutEntity.PacketPlayOutEntityLook yaw_pitch = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.getId(), (byte) ((int) (finalLocation.getYaw() * 256.0F / 360.0F)), (byte) ((int) (finalLocation.getPitch() * 256.0F / 360.0F)), true);
        PacketPlayOutEntityHeadRotation head = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((int) (getLocation().getYaw() * 256.0F / 360.0F)));

        return Lists.newArrayList(yaw_pitch, head);
    }

    @Override
    public void teleportEntity(Location location) {
        setLocation(location);
        // Built after setLocation so both packets carry the new yaw and pitch.
        List<Packet<?>> packets = getRotationPackets();
        // setLocation above only changed the field; this moves the entity so the spawn and
        // teleport packets built from it carry the new position.
        npcEntity.setLocation(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) packets.get(1);
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(npcEntity);
        // Look, head rotation, then teleport, each sent to players in the new location's world.
        broadcastPacket(packets.get(0));
        broadcastPacket(packets.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void setGlowing(boolean glow) {
    }

    @Override
    public void sendAnimation(int animation) {
        // The animation id is passed through unchecked; the cached swingArmPacket uses id 0.
        broadcastPacket(new PacketPlayOutAnimation(npcEntity, animation));
    }

    @Override
    public UUID getUUID() {
        return null;
    }

    @Override
    public void setSkinData(SkinData skinData) {
        // As with cloneProfile, only the profile field changes; the new skin reaches the entity
        // and its packets once respawn rebuilds them.
        this.gameProfile = getGameProfile(skinData);
    }

    /**
     * The player must be a CraftPlayer and the object an NMS Packet, otherwise the casts throw
     * ClassCastException.
     */
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public void delete() {
        // Set first; once the fields below are cleared, methods that build packets from the entity
        // no longer work.
        this.isDeleted = true;

        nmsWorld = null;
        nmsServer = null;
        npcEntity = null;
        gameProfile = null;
        spawnPacket = null;
        rotationPacket = null;
        addTablesPacket = null;
        removeTablesPacket = null;
        playerInteractManager = null;
        // The hologram is deleted through the getter before the field is cleared, so it is not
        // left spawned.
        if (hologram != null) getHologram().delete();
        hologram = null;
    }
}
