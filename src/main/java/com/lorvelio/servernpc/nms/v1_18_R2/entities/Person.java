/*
 * Keeps one server-side player entity built from NPC settings and a skin, and prepares the packets
 * that show it to players. The constructor spawns the hologram, then respawn creates the entity
 * through createEntity and builds the spawn, player-info, head-rotation, arm-swing and destroy
 * packets, which the getters return as they are for other code to send. Teleporting, equipping,
 * animating and head turns build packets on demand and send them either to one player or, through
 * broadcastPacket, to every online player in the NPC's world. The entity, location and cached
 * packets are shared state: respawn and teleportEntity replace them and delete clears them.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.entities;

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

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Person implements IPerson {

    private final NPCSettings npcSettings;

    /**
     * Set only by delete and read only through isDeleted; no other method here checks it.
     */
    private boolean isDeleted;
    /**
     * Holds the id passed to the constructor until respawn overwrites it with npcEntity.ae();
     * createEntity passes any nonzero value to e, so a later respawn feeds the stored value back
     * in.
     */
    private int entityID;
    /**
     * getWorld reads this location's world to decide whom broadcastPacket reaches, and the
     * rotation packets take their yaw and pitch from it.
     */
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;
    /**
     * These cached packets are built on each respawn; teleportEntity rebuilds only the spawn and
     * head-rotation ones, so the rest stay as built from the entity of the last respawn.
     */
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    private PacketPlayOutPlayerInfo addTablesPacket;
    private PacketPlayOutPlayerInfo removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;

    public Person(NPCSettings npcSettings, SkinData skin, int entityID) {
        this.npcSettings = npcSettings;
        this.gameProfile = getGameProfile(skin);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;

        // Spawn before.
        if (hologram != null) this.hologram.spawn();
        // gameProfile must already be set at this point, because respawn calls createEntity, which
        // builds the entity from it.
        this.respawn(npcSettings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;
        this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        // Server and world handles are looked up again on every respawn, so a location in another
        // world gives an entity in that world; a location with no world fails here with a
        // NullPointerException.
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();

        // Create the entity
        this.createEntity();
        // This runs on the fresh entity before any packet is built from it; getEntityMetadata
        // later builds its packet from ai() on the same entity.
        this.npcEntity.ai().b(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);

        // Create Packets
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        // Save EntityID
        this.entityID = npcEntity.ae();

        this.addTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, npcEntity);
        this.removeTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, npcEntity);
        // Yaw in degrees is scaled to 256 steps per turn: 90 gives 64, while 270 gives 192, which
        // the byte cast wraps to -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (this.location.getYaw() * 256.0F / 360.0F));
        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity, 0);
        // The destroy packet carries only the id read from the entity just created, so it
        // addresses this instance alone.
        this.destroyPacket = new PacketPlayOutEntityDestroy(new int[]{npcEntity.ae()});
    }

    @Override
    public Object getSwingArmPacket() {
        return this.swingArmPacket;
    }

    /**
     * Players in other worlds are skipped, so a packet reaches only online players whose world
     * equals the world of the stored location.
     */
    private void broadcastPacket(Packet<?> packet) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!this.getWorld().equals(online.getWorld())) continue;
            sendPacket(online, packet);
        }
    }

    private void createEntity() {
        this.npcEntity = new EntityPlayer(nmsServer, nmsWorld, gameProfile);
        // When entityID is 0 the call is skipped and the new entity keeps the id it was created
        // with.
        if (this.entityID != 0) this.npcEntity.e(entityID);
        this.npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Glowing is read from the settings again on each respawn, so a value set later through
        // setGlowing lasts only until the next respawn.
        this.npcEntity.i(npcSettings.getGlowingSettings().isGlowing());
    }

    private GameProfile getGameProfile(SkinData skinData) {
        UUID uniqueId = npcSettings.getUniqueId();
        String displayName = npcSettings.getDisplayName();

        // Names longer than 16 characters are cut: an 18-character name keeps its first 16, while
        // a 5-character name is kept whole. A null display name throws a NullPointerException
        // here.
        displayName = displayName.substring(0, Math.min(npcSettings.getDisplayName().length(), 16));

        GameProfile gameProfile = new GameProfile(uniqueId, displayName);

        // The skin's value and signature are stored as one property under the key "textures" of
        // the new profile.
        gameProfile.getProperties().put(
                "textures",
                new Property("textures", skinData.getValue(), skinData.getSignature()));
        return gameProfile;
    }

    @Override
    public Object getAddTablesPacket() {
        return this.addTablesPacket;
    }

    @Override
    public Object getSpawnPacket() {
        return this.spawnPacket;
    }

    @Override
    public Object getRemoveTablesPacket() {
        return this.removeTablesPacket;
    }

    @Override
    public Object getDestroyPacket() {
        return this.destroyPacket;
    }

    @Override
    public Object getEntityMetadata() {
        // Unlike the cached packets, a new metadata packet is built on each call, so it reflects
        // the entity's state at that moment.
        return new PacketPlayOutEntityMetadata(npcEntity.ae(), npcEntity.ai(), true);
    }

    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chestplate = npcSettings.getInventorySettings().getChest();
        ItemStack leggings = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack hand = npcSettings.getInventorySettings().getMainHand();
        ItemStack offhand = npcSettings.getInventorySettings().getSecondHand();

        // At most one packet is produced: the equipment list stays empty when every slot holds
        // air, and an empty list of queues is returned. Each of the six items must be non-null,
        // since getType is called on each.
        List<SnakePacketQueue> queues = Lists.newArrayList();

        // If has Helmet
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(this.getPairedItems(ItemSlot.HELMET, helmet));
        }

        // If has Chestplate
        if (!chestplate.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(this.getPairedItems(ItemSlot.CHEST_PLATE, chestplate));
        }

        // If has Leggings
        if (!leggings.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(this.getPairedItems(ItemSlot.LEGGINGS, leggings));
        }

        // If has Boots
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(this.getPairedItems(ItemSlot.BOOTS, boots));
        }

        // If has Hand
        if (!hand.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(this.getPairedItems(ItemSlot.HAND, hand));
        }

        // If has OffHand
        if (!offhand.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(this.getPairedItems(ItemSlot.OFF_HAND, offhand));
        }

        // All non-air slots go into a single equipment packet, in the order helmet, chestplate,
        // leggings, boots, main hand, off hand.
        if (!items.isEmpty()) {
            PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(this.npcEntity.ae(), items);
            // The packet is queued for the given player only, with false and 0 as the queue's
            // other arguments.
            queues.add(new SnakePacketQueue(equipment, player, false, 0));
        }
        return queues;
    }

    /**
     * Builds a packet for one slot. Unlike setEquipment, it has no air check, so an air item is
     * sent as well.
     */
    private Packet<PacketListenerPlayOut> getEquip(ItemSlot pos, ItemStack item) {

        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        items.add(this.getPairedItems(pos, item));

        return new PacketPlayOutEntityEquipment(this.npcEntity.ae(), items);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot pos, ItemStack item) {
        // The slot is looked up by its ItemSlot name in lower case, and the Bukkit item is turned
        // into a server item with asNMSCopy.
        return Pair.of(EnumItemSlot.a(pos.getName().toLowerCase()), CraftItemStack.asNMSCopy(item));
    }

    private World getWorld() {
        return this.location.getWorld();
    }

    @Override
    public void rotateHead(Player player) {
        List<Packet<?>> packets = this.getRotationPackets();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = (PacketPlayOutEntity.PacketPlayOutEntityLook) packets.get(0);
        PacketPlayOutEntityHeadRotation headRotation = (PacketPlayOutEntityHeadRotation) packets.get(1);
        this.sendPacket(player, lookPacket);
        this.sendPacket(player, headRotation);
    }

    private List<Packet<?>> getRotationPackets() {
        // The list always holds the look packet at index 0 and the head rotation at index 1;
        // rotateHead and teleportEntity both rely on that order.
        Location location = this.location.clone();
        PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.ae(),
                (byte)(location.getYaw() * 256.0F / 360.0F),
                (byte) (location.getPitch() * 256.0F / 360.0F),
                true);
        PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (this.location.getYaw() * 256.0F / 360.0F));

        return Lists.newArrayList(look, headRotation);
    }

    @Override
    public void teleportEntity(Location location) {
        // The location is replaced first, because getRotationPackets reads the new yaw and pitch
        // from it.
        this.location = location;
        List<Packet<?>> rotations = this.getRotationPackets();

        this.npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotations.get(1);

        // The teleport packet is built only after the call to b with the new coordinates, so it is
        // made from the entity in its updated state.
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);

        // Players in the NPC's world receive the look, the head rotation and then the teleport, in
        // that order.
        broadcastPacket(rotations.get(0));
        broadcastPacket(rotations.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void setGlowing(boolean glowing) {
        // Only the flag on the live entity changes and no packet is sent here; a later
        // getEntityMetadata call builds its packet from the entity.
        this.npcEntity.i(glowing);
    }

    @Override
    public void setSkinData(SkinData skinData) {
        // Only the stored profile changes; the live entity and cached packets keep the old one
        // until respawn runs createEntity again.
        this.gameProfile = getGameProfile(skinData);
    }

    @Override
    public int getEntityID() {
        return npcEntity.ae();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.cm();
    }

    @Override
    public void sendAnimation(int animation) {
        // Unlike the cached arm-swing packet, which uses 0, this builds a packet for any animation
        // number and sends it to every player in the NPC's world.
        broadcastPacket(new PacketPlayOutAnimation(npcEntity, animation));
    }

    @Override
    public void equip(ItemSlot position, ItemStack item) {
        Packet<PacketListenerPlayOut> packet = this.getEquip(position, item);
        broadcastPacket(packet);
    }

    /**
     * The player must be a CraftPlayer and the packet a server Packet, or the casts throw
     * ClassCastException.
     */
    private void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public boolean isDeleted() {
        return this.isDeleted;
    }

    @Override
    public void delete() {
        // Marks the NPC and drops its references; the hologram, if any, is deleted before its
        // field is cleared.
        this.isDeleted = true;
        this.nmsWorld = null;
        this.nmsServer = null;
        this.npcEntity = null;
        this.gameProfile = null;
        this.spawnPacket = null;
        this.rotationPacket = null;
        this.addTablesPacket = null;
        this.removeTablesPacket = null;
        if (hologram != null) this.hologram.delete();
        this.hologram = null;
    }
}
