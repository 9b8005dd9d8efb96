/*
 * Builds a player-shaped NPC from an NMS EntityPlayer that is not added to the world here. It
 * carries a game profile with the display name, cut to 16 characters, and the skin textures.
 * respawn creates the entity and caches the tab-list add and remove, named spawn, head rotation,
 * arm swing and destroy packets, which the getters expose. teleportEntity, equip and sendAnimation
 * send to every online player in the NPC's world, and rotateHead sends to one player. setSkinData
 * replaces only the profile, which takes effect at the next respawn. delete nulls the entity and
 * most cached packets.
 */
package com.lorvelio.servernpc.nms.v1_17_R1.entities;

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
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Person implements IPerson {

    private final NPCSettings npcSettings;
    private boolean isDeleted;
    /**
     * Zero means the entity keeps the id it was created with. respawn overwrites this with the
     * actual id, so a later respawn reuses the same id.
     */
    private int entityID;
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private EntityPlayer npcEntity;
    /**
     * Read by createEntity; replaced by setSkinData without touching the live entity.
     */
    private GameProfile gameProfile;
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    private PacketPlayOutPlayerInfo addTablesPacket;
    private PacketPlayOutPlayerInfo removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;


    /**
     * npcSettings must be set before getGameProfile, which reads it. gameProfile and entityID must
     * be set before respawn, because createEntity uses both. Here the hologram is spawned before
     * the entity is built.
     */
    public Person(NPCSettings npcSettings, SkinData skinData, int entityID) {
        this.npcSettings = npcSettings;
        this.gameProfile = getGameProfile(skinData);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;
        if (this.hologram != null) this.hologram.spawn();
        respawn(npcSettings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;
        this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
        this.createEntity();
        // Skin layer flags: show all outer skin parts
        this.npcEntity.getDataWatcher().set(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        // Stores the id the entity really has, so the next createEntity call keeps it.
        this.entityID = this.npcEntity.getId();
        // Both tab-list packets take the profile as it is now, so a skin set by setSkinData
        // appears only once respawn rebuilds them.
        this.addTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a, this.npcEntity);
        this.removeTablesPacket = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.e, this.npcEntity);
        // The yaw is scaled to 1/256 turns, e.g. 180 -> 128, which the byte cast wraps to -128,
        // the same angle.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) ((int) (this.location.getYaw() * 256f / 360f)));
        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity, 0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.npcEntity.getId());
    }

    @Override
    public Object getSwingArmPacket() {
        return swingArmPacket;
    }


    /**
     * Players in other worlds are skipped.
     */
    private void broadcastPacket(Packet<?> packet) {
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (this.getWorld().equals(player.getWorld()))
                sendPacket(player, packet);
        });
    }

    private void createEntity() {
        this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.gameProfile);
        // Only a non-zero stored id is passed to e; 0 leaves the id the new entity was given.
        if (entityID != 0) {
            this.npcEntity.e(entityID);
        }
        // The position is set before any packet is built, so the spawn packet carries it.
        this.npcEntity.setPositionRotation(this.location.getX(), this.location.getY(), this.location.getZ(),
                this.location.getYaw(), this.location.getPitch());
        this.npcEntity.setGlowingTag(this.npcSettings.getGlowingSettings().isGlowing());
    }

    private GameProfile getGameProfile(SkinData skinData) {
        final UUID id = this.npcSettings.getUniqueId();
        // The name is cut to at most 16 characters, e.g. a 20-character name keeps its first 16
        // and a 10-character name is unchanged. A null display name throws NullPointerException.
        final String name = this.npcSettings.getDisplayName().substring(0, Math.min(this.npcSettings.getDisplayName().length(), 16));
        GameProfile gameProfile = new GameProfile(id, name);
        // Stores the skin value and signature under the key "textures", both taken from skinData.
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

    @Override
    public Object getEntityMetadata() {
        // Built fresh with every data watcher entry, including the skin-layer byte and the glowing
        // flag.
        return new PacketPlayOutEntityMetadata(this.npcEntity.getId(), this.npcEntity.getDataWatcher(), true);
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairs = Lists.newArrayList();
        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chestPlate = npcSettings.getInventorySettings().getChest();
        ItemStack leggings = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHand = npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> queue = Lists.newArrayList();
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial()))
            pairs.add(getPairedItems(ItemSlot.HELMET, helmet));

        if (!chestPlate.getType().equals(XMaterial.AIR.parseMaterial()))
            pairs.add(getPairedItems(ItemSlot.CHEST_PLATE, chestPlate));

        if (!leggings.getType().equals(XMaterial.AIR.parseMaterial()))
            pairs.add(getPairedItems(ItemSlot.LEGGINGS, leggings));

        if (!boots.getType().equals(XMaterial.AIR.parseMaterial()))
            pairs.add(getPairedItems(ItemSlot.BOOTS, boots));

        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial()))
            pairs.add(getPairedItems(ItemSlot.HAND, mainHand));

        if (!offHand.getType().equals(XMaterial.AIR.parseMaterial()))
            pairs.add(getPairedItems(ItemSlot.OFF_HAND, offHand));

        if (!pairs.isEmpty())
            queue.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(this.npcEntity.getId(), pairs), player, false, 0));

        return queue;
    }

    /**
     * Air is not filtered here, so an air item clears that slot for viewers.
     */
    private Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack item) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairs = Lists.newArrayList();
        pairs.add(getPairedItems(itemSlot, item));
        return new PacketPlayOutEntityEquipment(this.npcEntity.getId(), pairs);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot itemSlot, ItemStack item) {
        // The lower-cased slot name must match an NMS slot name. The item is copied into NMS form.
        return Pair.of(EnumItemSlot.fromName(itemSlot.getName().toLowerCase()), CraftItemStack.asNMSCopy(item));
    }


    private World getWorld() {
        return this.location.getWorld();
    }

    @Override
    public void rotateHead(Player player) {
        final List<Packet<?>> rotationPackets = this.getRotationPackets();
        sendPacket(player, rotationPackets.get(0));
        sendPacket(player, rotationPackets.get(1));
    }

    private List<Packet<?>> getRotationPackets() {
        // Index 0 is the look packet (yaw and pitch, onGround true) and index 1 is the head
        // rotation (yaw only).
        final Location loc = this.location.clone();
        final PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.getId(), (byte) ((int) (loc.getYaw() * 256.0f / 360.0f)), (byte) ((int) (loc.getPitch() * 256.0f / 360.0f)), true);
        final PacketPlayOutEntityHeadRotation rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) ((int) (this.location.getYaw() * 256.0f / 360.0f)));
        return Lists.newArrayList(lookPacket, rotationPacket);
    }

    @Override
    public void teleportEntity(Location location) {
        this.location = location;
        // Built after the location is assigned, so both packets use the new yaw even though the
        // entity is moved afterwards.
        final List<Packet<?>> rotationPackets = this.getRotationPackets();
        this.npcEntity.setPositionRotation(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        // Built after the entity is moved, so it carries the new coordinates.
        final PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void setGlowing(boolean value) {
        // Changes only the data watcher; no packet goes out until a metadata or spawn packet is
        // sent.
        this.npcEntity.setGlowingTag(value);
    }

    @Override
    public void setSkinData(SkinData skinData) {
        this.gameProfile = getGameProfile(skinData);
    }

    @Override
    public int getEntityID() {
        return this.npcEntity.getId();
    }

    @Override
    public UUID getUUID() {
        return this.npcEntity.getUniqueID();
    }


    @Override
    public void sendAnimation(int i) {
        // The value passed in is the animation id. A new packet is built and broadcast on each
        // call.
        this.broadcastPacket(new PacketPlayOutAnimation(this.npcEntity, i));
    }


    @Override
    public void equip(ItemSlot itemSlot, ItemStack itemStack) {
        broadcastPacket(getEquip(itemSlot, itemStack));
    }

    private void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.sendPacket((Packet<?>) packet);
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }


    @Override
    public void delete() {
        this.isDeleted = true;
        this.nmsWorld = null;
        this.nmsServer = null;
        this.npcEntity = null;
        this.gameProfile = null;
        this.spawnPacket = null;
        this.rotationPacket = null;
        this.addTablesPacket = null;
        this.removeTablesPacket = null;
        if (this.hologram != null) this.hologram.delete();
        this.hologram = null;
    }
}
