/*
 * Builds a player-shaped NPC from NPCSettings and skin data, and prepares the packets that show,
 * list, animate, equip, move and remove it for clients. The constructor builds the profile, spawns
 * the optional hologram, then calls respawn. respawn creates a new server-side player object at
 * the location and rebuilds the cached packets, which callers fetch through the getters and send
 * themselves. Teleports, animations and single-slot equips are instead broadcast at once to
 * players in the NPC's world. Location, entity and profile are shared state: respawn must run
 * before anything reads the entity, and delete clears most of it.
 */
package com.lorvelio.servernpc.nms.v1_20_R3.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R3.utility.PacketHelper;
import com.lorvelio.servernpc.utils.XSeries.XMaterial;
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
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player-shaped NPC that exists only as packets: every packet is built once in respawn (spawn
 * and head rotation again on teleport) and sent by the caller or broadcast to players in the NPC's
 * world.
 */
public class Person implements IPerson {

    /**
     * Supplies the id, display name, start location, glow flag, equipment and hologram. The
     * constructor, createEntity, setEquipment and setSkinData read it.
     */
    private final NPCSettings npcSettings;
    private boolean isDeleted;
    /**
     * Starts as the constructor argument and is overwritten from the new entity on every respawn,
     * so later respawns hand the same id back to createEntity.
     */
    private int entityID;
    /**
     * Last location passed to respawn or teleportEntity. broadcastPacket takes its world from
     * here, and the rotation packets take their angles from here.
     */
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;

    /**
     * Cached packets are built by respawn, and teleportEntity replaces the spawn and head rotation
     * ones. delete clears all of them except the swing-arm and destroy packets.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    private ClientboundPlayerInfoUpdatePacket addTablesPacket;
    private ClientboundPlayerInfoRemovePacket removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;

    public Person(NPCSettings settings, SkinData skinData, int entityID) {
        this.npcSettings = settings;
        this.gameProfile = Reflection.createGameProfile(settings.getUniqueId(), settings.getDisplayName(), skinData);
        this.hologram = settings.getHologram();
        this.entityID = entityID;
        if (hologram != null) {
            hologram.spawn();
        }

        // Runs last because respawn builds the entity from gameProfile, which must already be set.
        this.respawn(settings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;
        // createEntity reads location, nmsServer and nmsWorld, so all three are assigned before it
        // runs.
        this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        // A location without a world fails here with a NullPointerException, after the location
        // field has already been replaced.
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
        createEntity();
        // Skin part flags: enable every outer layer except the cape
        this.npcEntity.an().b(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);

        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        // Reads the id back from the entity so that the field matches the packets built from it.
        this.entityID = npcEntity.aj();

        // The packet is created with an empty list and the two actions; the real entries are
        // injected just below.
        this.addTablesPacket = new ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.a.a, ClientboundPlayerInfoUpdatePacket.a.d), Lists.newArrayList());
        List<ClientboundPlayerInfoUpdatePacket.b> entries = PacketHelper.createPlayerInfoEntry(npcEntity);

        // The packet's entry list is private, so it is filled in by reflection
        try {
            // Takes the packet's declared field of type List. If none is found, a
            // NullPointerException is thrown, and an IllegalAccessException is rethrown unchecked.
            Field declaredFieldByClass = PacketHelper.getDeclaredFieldByClass(ClientboundPlayerInfoUpdatePacket.class, List.class);
            if (declaredFieldByClass == null) {
                throw new NullPointerException("Field is null");
            }
            declaredFieldByClass.setAccessible(true);
            declaredFieldByClass.set(this.addTablesPacket,entries);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // Holds a one-element id list taken from the entity, so a client removes only this NPC's
        // list entry.
        this.removeTablesPacket = new ClientboundPlayerInfoRemovePacket(Lists.newArrayList(npcEntity.fR().getId()));



        // Yaw in degrees is scaled to 256 steps per turn: yaw 90 gives 90*256/360 = 64, and yaw
        // 270 gives 192, which the byte cast stores as -64.
        rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (this.location.getYaw() * 256 / 360));

        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity, 0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.aj());


    }

    @Override
    public Object getSwingArmPacket() {
        return this.swingArmPacket;
    }

    /**
     * Sends only to online players whose world equals the NPC's current world; players elsewhere
     * get nothing.
     */
    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!getWorld().equals(player.getWorld())) {
                continue;
            }
            sendPacket(player, packet);
        }
    }




    /**
     * Replaces any earlier entity on each call. The new one uses the current gameProfile, so a
     * skin set by setSkinData appears only after the next respawn.
     */
    public void createEntity() {
        npcEntity = new EntityPlayer(nmsServer, nmsWorld, gameProfile, ClientInformation.a());
        // A zero id skips this call, so a new NPC keeps whatever id the entity was created with.
        if (entityID != 0) {
            npcEntity.e(entityID);
        }
        npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        npcEntity.i(npcSettings.getGlowingSettings().isGlowing());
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
        // Built fresh on each call rather than cached, so it reads the entity's data at the time
        // of the call.
        return new PacketPlayOutEntityMetadata(npcEntity.aj(), npcEntity.an().c());
    }


    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairedItems = Lists.newArrayList();
        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = npcSettings.getInventorySettings().getChest();
        ItemStack legs = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack handItem = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHandItem = npcSettings.getInventorySettings().getSecondHand();

        List<SnakePacketQueue> queueList = Lists.newArrayList();


        // Air slots are left out, so a packet never carries empty items; slots are added in armour
        // order, then main hand and off hand.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairedItems.add(getPairedItems(ItemSlot.HELMET, helmet));
        }

        if (!chest.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairedItems.add(getPairedItems(ItemSlot.CHEST_PLATE, chest));
        }

        if (!legs.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairedItems.add(getPairedItems(ItemSlot.LEGGINGS, legs));
        }

        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairedItems.add(getPairedItems(ItemSlot.BOOTS, boots));
        }
        if (!handItem.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairedItems.add(getPairedItems(ItemSlot.HAND, handItem));
        }
        if (!offHandItem.getType().equals(XMaterial.AIR.parseMaterial())) {
            pairedItems.add(getPairedItems(ItemSlot.OFF_HAND, offHandItem));
        }
        if (!pairedItems.isEmpty()) {
            queueList.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(npcEntity.aj(), pairedItems), player, false, 0));
        }

        return queueList;
    }

    /**
     * Builds a one-slot equipment packet; equip uses it to broadcast a single change.
     */
    private Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack stack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairedItems = Lists.newArrayList();
        pairedItems.add(getPairedItems(itemSlot, stack));
        return new PacketPlayOutEntityEquipment(npcEntity.aj(), pairedItems);
    }


    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot slot, ItemStack stack) {
        // Looks the slot up by its lowercased name and converts the Bukkit stack into a server
        // item copy.
        return Pair.of(EnumItemSlot.a(slot.getName().toLowerCase()), CraftItemStack.asNMSCopy(stack));
    }



    private World getWorld() {
        return location.getWorld();
    }

    @Override
    public void rotateHead(Player player) {
        // Sends the body look first and the head rotation second, both to this player only.
        List<Packet<?>> rotationPlayOut = getRotationPackets();
        sendPacket(player, rotationPlayOut.get(0));
        sendPacket(player, rotationPlayOut.get(1));
    }

    private List<Packet<?>> getRotationPackets() {
        Location location = this.location.clone();

        // Pitch uses the same scaling as yaw: pitch 45 gives 45*256/360 = 32, and pitch -90 gives
        // -64.
        PacketPlayOutEntity.PacketPlayOutEntityLook entityLook = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                npcEntity.aj(),
                (byte) (location.getYaw() * 256 / 360), (byte) (location.getPitch() * 256 / 360), true
        );

        PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (this.location.getYaw() * 256 / 360));

        return Lists.newArrayList(entityLook, headRotation);
    }

    @Override
    public void teleportEntity(Location location) {
        // The location is set first, so the rotation packets built next already carry the new yaw
        // and pitch.
        this.location = location;
        List<Packet<?>> packets = getRotationPackets();
        npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) packets.get(1);
        // Built only after the new coordinates and angles have been passed to the entity, so it
        // carries the new position.
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(npcEntity);
        broadcastPacket(packets.get(0));
        broadcastPacket(packets.get(1));
        broadcastPacket(teleport);

    }

    @Override
    public void setGlowing(boolean glowing) {
        // Changes only the entity; no packet is sent here.
        npcEntity.i(glowing);
    }

    @Override
    public void setSkinData(SkinData skinData) {
        // Only the profile is replaced; the current entity and cached packets keep the old one
        // until respawn calls createEntity again.
        this.gameProfile = Reflection.createGameProfile(npcSettings.getUniqueId(), npcSettings.getDisplayName(), skinData);
    }





    @Override
    public int getEntityID() {
        // Reads from the entity rather than the entityID field, so it needs an entity that delete
        // has not cleared.
        return npcEntity.aj();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.cw();
    }


    @Override
    public void sendAnimation(int actionId) {
        // The action id is passed through unchanged to players in the NPC's world.
        broadcastPacket(new PacketPlayOutAnimation(npcEntity, actionId));
    }

    @Override
    public void equip(ItemSlot slot, ItemStack stack) {
        broadcastPacket(getEquip(slot, stack));
    }

    private void sendPacket(Player player, Object object) {
        ((CraftPlayer) player).getHandle().c.b((Packet<?>) object);
    }

    @Override
    public boolean isDeleted() {
        return this.isDeleted;
    }

    @Override
    public void delete() {
        // Marks the NPC deleted and drops the entity, world, server, profile and most cached
        // packets. Getters for the cleared packets then return null, while the swing-arm and
        // destroy packets stay available.
        this.isDeleted = true;
        this.nmsWorld = null;
        this.nmsServer = null;
        this.npcEntity = null;
        this.gameProfile = null;
        this.spawnPacket = null;
        this.rotationPacket = null;
        this.addTablesPacket = null;
        this.removeTablesPacket = null;
        if (hologram != null) {
            hologram.delete();
        }
        hologram = null;

    }
}
