/*
 * Builds a player-shaped NPC that is shown to clients only through packets, using the server's
 * internal entity classes. respawn creates the backing entity from the stored location and
 * profile, then prebuilds the spawn, tab-list, head-rotation, arm-swing and destroy packets that
 * the getters return as Object. Live changes (teleport, animation, equipment) are sent through
 * broadcastPacket to each online player in the NPC's world. The constructor must finish respawn
 * before any getter or send is used, since those read npcEntity and the cached packets; delete
 * clears most of that state and removes the hologram.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R4.utility.PacketHelper;
import com.cryptomorin.xseries.XMaterial;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Person implements IPerson {

    /**
     * A nonzero value is handed to each new entity in createEntity. respawn then overwrites it
     * with the entity's al() value, so a later respawn reuses the same number.
     */
    private int entityID;
    private final NPCSettings npcSettings;
    /**
     * Set only by delete and never cleared again.
     */
    private boolean isDeleted;
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;
    /**
     * The cached packets below are all rebuilt on each respawn; spawnPacket and rotationPacket are
     * also replaced by teleportEntity.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    @SuppressWarnings("all")
    private ClientboundPlayerInfoUpdatePacket addTablesPacket;
    private ClientboundPlayerInfoRemovePacket removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    /**
     * Comes from the settings; it is spawned in the constructor and deleted in delete.
     */
    private SnakeHologram hologram;

    /**
     * gameProfile and entityID are assigned before respawn because createEntity reads both of
     * them.
     */
    public Person(NPCSettings npcSettings, SkinData skinData, int entityID) {
        this.npcSettings = npcSettings;
        this.gameProfile = Reflection.createGameProfile(npcSettings.getUniqueId(), npcSettings.getDisplayName(), skinData);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;
        if (hologram != null) hologram.spawn();
        this.respawn(npcSettings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        // Stored first because createEntity reads coordinates and rotation from this field.
        this.location = location;
        this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        // A location without a world fails here with a NullPointerException before any entity
        // exists.
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
        // Must come before every packet below, since each one is built from npcEntity.
        createEntity();
        // Show all skin layers
        this.npcEntity.ap().a(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        entityID = npcEntity.al();
        // Created with an empty entry list; the real entries from PacketHelper are written into
        // the packet's List field just below.
        this.addTablesPacket = new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.a.a,
                        ClientboundPlayerInfoUpdatePacket.a.d),
                Lists.newArrayList());
        List list = PacketHelper.createPlayerInfoEntry(this.npcEntity);
        try {
            // Inject the entry list into the packet's private List field
            final Field field = PacketHelper.getDeclaredFieldByClass(ClientboundPlayerInfoUpdatePacket.class, List.class);
            // A missing field surfaces as an unchecked exception that is not caught here, so
            // respawn aborts with addTablesPacket holding the empty list.
            if (field == null) throw new NullPointerException("Field is null");
            field.setAccessible(true);
            field.set(addTablesPacket, list);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // The removal packet names a single UUID, taken from getId() on the entity's gb() result.
        this.removeTablesPacket = new ClientboundPlayerInfoRemovePacket(Lists.newArrayList(npcEntity.gb().getId()));
        // Yaw in degrees becomes 256ths of a turn: yaw 90 gives 90*256/360 = 64, while yaw 270
        // gives 192, which the byte cast turns into -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (this.location.getYaw() * 256.0f / 360.0f));
        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity, 0);
        // Lists only this entity's id, read from al() like every other id in this class.
        this.destroyPacket = new PacketPlayOutEntityDestroy(new int[]{npcEntity.al()});
    }

    @Override
    public Object getSwingArmPacket() {
        return this.swingArmPacket;
    }

    /**
     * Each call walks all online players and sends only to those whose world equals the NPC
     * location's world. Players elsewhere get nothing and are not queued for later.
     */
    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!getWorld().equals(player.getWorld())) continue;
            sendPacket(player, packet);
        }
    }

    /**
     * Reads nmsServer, nmsWorld, gameProfile and location, so they must be set first, as respawn
     * does. The glowing flag comes from the settings at creation time.
     */
    public void createEntity() {
        this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.gameProfile, ClientInformation.a());
        // Zero means no id was given, so the new entity keeps the one it was created with.
        if (this.entityID != 0) this.npcEntity.e(entityID);
        this.npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        this.npcEntity.j(npcSettings.getGlowingSettings().isGlowing());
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

    /**
     * Unlike the other getters, this builds a new packet on each call instead of returning a
     * cached one.
     */
    @Override
    public Object getEntityMetadata() {
        return new PacketPlayOutEntityMetadata(this.npcEntity.al(), this.npcEntity.ap().c());
    }

    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    /**
     * Each of the six inventory stacks must be non-null, because getType is called on every one.
     * Slots holding air are skipped, and all remaining slots share one equipment packet. For
     * example, a helmet and a main-hand item give one packet with two pairs, so the returned list
     * has size 1. If all six are air, the list is empty.
     */
    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List pairs = Lists.newArrayList();
        ItemStack headStack = this.npcSettings.getInventorySettings().getHelmet();
        ItemStack chestStack = this.npcSettings.getInventorySettings().getChest();
        ItemStack legStack = this.npcSettings.getInventorySettings().getLegs();
        ItemStack footStack = this.npcSettings.getInventorySettings().getBoots();
        ItemStack handStack = this.npcSettings.getInventorySettings().getMainHand();
        ItemStack otherHandStack = this.npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> packetQueue = Lists.newArrayList();
        if (!headStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairs.add(getPairedItems(ItemSlot.HELMET, headStack));
        }
        if (!chestStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairs.add(getPairedItems(ItemSlot.CHEST_PLATE, chestStack));
        }
        if (!legStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairs.add(getPairedItems(ItemSlot.LEGGINGS, legStack));
        }
        if (!footStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairs.add(getPairedItems(ItemSlot.BOOTS, footStack));
        }
        if (!handStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairs.add(getPairedItems(ItemSlot.HAND, handStack));
        }
        if (!otherHandStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairs.add(getPairedItems(ItemSlot.OFF_HAND, otherHandStack));
        }
        if (!pairs.isEmpty())
            packetQueue.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(this.npcEntity.al(), pairs), player, false, 0));
        return packetQueue;
    }

    /**
     * Builds a one-slot equipment packet; equip broadcasts it to everyone in the world.
     */
    private Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack bukkitItemStack) {
        List pairs = Lists.newArrayList();
        pairs.add(getPairedItems(slot, bukkitItemStack));
        return new PacketPlayOutEntityEquipment(this.npcEntity.al(), pairs);
    }

    /**
     * The slot is found with EnumItemSlot.a on the lowercased ItemSlot name, so HELMET is looked
     * up as "helmet". The item is converted with CraftItemStack.asNMSCopy.
     */
    private com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot slot, ItemStack bukkitItemStack) {
        return Pair.of(EnumItemSlot.a(slot.getName().toLowerCase()), CraftItemStack.asNMSCopy(bukkitItemStack));
    }

    private org.bukkit.World getWorld() {
        return this.location.getWorld();
    }

    /**
     * Sends to a single player only, using the stored location. The NPC's location is not changed.
     */
    @Override
    public void rotateHead(Player player) {
        final List<Packet<?>> rotationPackets = getRotationPackets();
        this.sendPacket(player, rotationPackets.get(0));
        this.sendPacket(player, rotationPackets.get(1));
    }

    /**
     * Returns the look packet at index 0 and the head-rotation packet at index 1; rotateHead and
     * teleportEntity index into that order. Pitch uses the same 256-per-turn scaling as yaw.
     */
    private List<Packet<?>> getRotationPackets() {
        final Location clonedLocation = location.clone();
        PacketPlayOutEntity.PacketPlayOutEntityLook look =
                new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.al(), (byte) (clonedLocation.getYaw() * 256.0F / 360.0F), (byte) (clonedLocation.getPitch() * 256.0F / 360.0F), true);
        PacketPlayOutEntityHeadRotation rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (this.location.getYaw() * 256.0f / 360.0f));
        return Lists.newArrayList(look, rotationPacket);

    }

    /**
     * The new location is stored before getRotationPackets runs, so the rotation packets use the
     * new yaw and pitch. The teleport packet is created after b(...) has been called with the new
     * coordinates.
     */
    @Override
    public void teleportEntity(org.bukkit.Location location) {
        this.location = location;
        final List<Packet<?>> rotationPackets = getRotationPackets();
        this.npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);
        // Sent in order: look, then head rotation, then teleport. Because the world check uses the
        // new location, players left behind in the old world receive none of them.
        this.broadcastPacket(rotationPackets.get(0));
        this.broadcastPacket(rotationPackets.get(1));
        this.broadcastPacket(teleport);
    }

    /**
     * Changes only the entity; no packet is sent here, so players see the change only through a
     * later metadata packet or respawn.
     */
    @Override
    public void setGlowing(boolean isGlowing) {
        this.npcEntity.j(isGlowing);
    }

    /**
     * Only the stored profile is replaced. The existing entity and the cached packets keep the old
     * profile until the next respawn calls createEntity.
     */
    @Override
    public void setSkinData(SkinData skinData) {
        this.gameProfile = Reflection.createGameProfile(npcSettings.getUniqueId(), npcSettings.getDisplayName(), skinData);
    }

    /**
     * Reads from the entity rather than from the entityID field.
     */
    @Override
    public int getEntityID() {
        return this.npcEntity.al();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.cz();
    }

    /**
     * Builds a new animation packet with the given id on each call and broadcasts it.
     */
    @Override
    public void sendAnimation(int id) {
        this.broadcastPacket(new PacketPlayOutAnimation(npcEntity, id));
    }

    @Override
    public void equip(ItemSlot slot, ItemStack itemStack) {
        this.broadcastPacket(this.getEquip(slot, itemStack));
    }

    /**
     * The Object argument is cast to Packet, so passing anything else throws ClassCastException.
     */
    private void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().c.b((Packet<?>) packet);
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * After this, any method that dereferences npcEntity, such as getEntityID or broadcasts that
     * build packets, fails with a NullPointerException. location and the arm-swing and destroy
     * packets keep their values.
     */
    @Override
    public void delete() {
        isDeleted = true;
        nmsWorld = null;
        nmsServer = null;
        npcEntity = null;
        gameProfile = null;
        spawnPacket = null;
        rotationPacket = null;
        addTablesPacket = null;
        removeTablesPacket = null;
        if (hologram != null) hologram.delete();
        hologram = null;
    }
}
