/*
 * Builds a fake server-side player from NPC settings and skin data, then keeps the packets that
 * show, list, turn, animate and remove it. The constructor calls spawn on the hologram if there is
 * one, then calls respawn, which creates a new NMS entity and rebuilds every cached packet from
 * it. Getters hand those cached packets out as Object for callers to send. Teleports, animations
 * and equip changes are broadcast at once to players in the NPC's world, while rotateHead and
 * setEquipment target one player. delete drops most state and marks the instance deleted.
 */
package com.lorvelio.servernpc.nms.v1_19_R3.entities;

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

import java.util.Collections;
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
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Person implements IPerson{

    private final NPCSettings npcSettings;
    private boolean isDeleted;
    /**
     * Holds the id given to the constructor until the first respawn, then the value read back from
     * the entity; createEntity passes it to e() whenever it is nonzero, so each respawn reuses the
     * last value read.
     */
    private int entityID;
    /**
     * Current position; respawn and teleportEntity replace it, and getWorld, broadcastPacket and
     * the rotation math all read it.
     */
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    private EntityPlayer npcEntity;
    private GameProfile gameProfile;
    /**
     * Cached packets built in respawn; teleportEntity rebuilds only spawnPacket and
     * rotationPacket, and the others stay as respawn left them.
     */
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    private ClientboundPlayerInfoUpdatePacket addTablesPacket;
    private ClientboundPlayerInfoRemovePacket removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private SnakeHologram hologram;


    /**
     * The hologram spawns before respawn runs, and respawn needs the settings location to have a
     * world, or requireNonNull throws NullPointerException.
     */
    public Person(NPCSettings npcSettings, SkinData data, int entityID) {
        this.npcSettings = npcSettings;
        this.gameProfile = getGameProfile(data);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;
        if (this.hologram != null){
            this.hologram.spawn();
        }
        this.respawn(this.npcSettings.getLocation().toLocation());
    }

    /**
     * Creates a new entity at the given location and rebuilds all six cached packets from it, so
     * players see a skin change or a move only once these packets are sent again.
     */
    @Override
    public void respawn(Location location) {
        this.location = location;
        this.nmsServer = ((CraftServer)Bukkit.getServer()).getServer();
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
        this.createEntity();

        // The value 126 goes into data watcher slot 17 before any packet is built, so the spawn
        // packet and later metadata packets carry it.
        npcEntity.aj().b(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(npcEntity);
        // Reading the id back here means the next respawn hands this same value to createEntity.
        this.entityID = npcEntity.af();

        final EnumSet<ClientboundPlayerInfoUpdatePacket.a> set = EnumSet.<ClientboundPlayerInfoUpdatePacket.a>noneOf(ClientboundPlayerInfoUpdatePacket.a.class);

        set.add(ClientboundPlayerInfoUpdatePacket.a.a);
        set.add(ClientboundPlayerInfoUpdatePacket.a.f);

        // The update packet carries just the two actions added above, for this one entity.
        this.addTablesPacket = new ClientboundPlayerInfoUpdatePacket(set, Collections.singleton(npcEntity));
        this.removeTablesPacket = new ClientboundPlayerInfoRemovePacket(Lists.newArrayList(npcEntity.fI().getId()));
        // Worked example: yaw 90 gives 90 * 256 / 360 = 64; yaw 180 gives 128, which the byte cast
        // wraps to -128, still the same half turn.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (this.location
                .getYaw() * 256.0F / 360.0F));
        // Animation id 0 is fixed in this cached packet; sendAnimation builds an uncached packet
        // for any id.
        this.swingArmPacket = new PacketPlayOutAnimation(npcEntity, 0);
        this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.af());

    }

    @Override
    public Object getSwingArmPacket() {
        return swingArmPacket;
    }

    /**
     * Sends only to online players whose world equals the NPC's current world; players elsewhere
     * get nothing.
     */
    private void broadcastPacket(final Packet<?> packet){
        for(final Player player : Bukkit.getOnlinePlayers()) {
            if (this.getWorld().equals(player.getWorld())) {
                sendPacket(player,packet);
            }
        }
    }

    /**
     * Reads nmsServer, nmsWorld, gameProfile and location, so it must run after respawn has
     * assigned them.
     */
    private void createEntity(){
        this.npcEntity = new EntityPlayer(this.nmsServer,this.nmsWorld, this.gameProfile);
        // A zero id skips the e() call, as on a first build when the constructor was given 0.
        if (this.entityID != 0){
            this.npcEntity.e(this.entityID);
        }
        this.npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(),
                this.location.getYaw(), this.location.getPitch());
        this.npcEntity.i(this.npcSettings.getGlowingSettings().isGlowing());
    }

    private GameProfile getGameProfile(SkinData data){
        // UUID and name come from the settings on every call, so a new skin keeps the same
        // identity.
        final UUID uuid = this.npcSettings.getUniqueId();

        // The name is cut to at most 16 characters: a 20-character display name keeps its first
        // 16, and an empty one stays empty.
        final String name = (this.npcSettings.getDisplayName().substring(0,
                Math.min(this.npcSettings.getDisplayName().length(), 16)));


        final GameProfile gameProfile = new GameProfile(uuid,name);
        // Only the textures property is set, with value and signature taken unchanged from the
        // skin data.
        gameProfile.getProperties().put("textures",new Property("textures",data.getValue(),
                data.getSignature()));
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
        // Built anew on every call rather than cached, so each call reads the entity's values at
        // that moment.
        return new PacketPlayOutEntityMetadata(npcEntity.af(), this.npcEntity.aj().c());
    }


    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }


    /**
     * Collects each non-air slot, in the order helmet, chest, legs, boots, main hand, off hand,
     * into one equipment packet for the given player. If all six are air, the returned list is
     * empty. Nothing is sent here; the caller handles the returned queue entries.
     */
    @Override
    public List<SnakePacketQueue> setEquipment(final Player player){
        final List<SnakePacketQueue> packets = Lists.newArrayList();
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();

        final ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        final ItemStack chest = npcSettings.getInventorySettings().getChest();
        final ItemStack legs = npcSettings.getInventorySettings().getLegs();
        final ItemStack boots = npcSettings.getInventorySettings().getBoots();
        final ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        final ItemStack secondHand = npcSettings.getInventorySettings().getSecondHand();

        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())){
            equipmentList.add(this.getPairedItems(ItemSlot.HELMET, helmet));
        }

        if (!chest.getType().equals(XMaterial.AIR.parseMaterial())){
            equipmentList.add(this.getPairedItems(ItemSlot.CHEST_PLATE, chest));
        }

        if (!legs.getType().equals(XMaterial.AIR.parseMaterial())){
            equipmentList.add(this.getPairedItems(ItemSlot.LEGGINGS, legs));
        }

        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())){
            equipmentList.add(this.getPairedItems(ItemSlot.BOOTS, boots));
        }

        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())){
            equipmentList.add(this.getPairedItems(ItemSlot.HAND, mainHand));
        }

        if (!secondHand.getType().equals(XMaterial.AIR.parseMaterial())){
            equipmentList.add(this.getPairedItems(ItemSlot.OFF_HAND, secondHand));
        }


        if (!equipmentList.isEmpty()){
            packets.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(npcEntity.af(),equipmentList),player,false,0)) ;
        }
        return packets;
    }

    /**
     * Single-slot variant used by equip; unlike setEquipment it does not skip air, so an air item
     * is sent too.
     */
    private Packet<PacketListenerPlayOut> getEquip(final ItemSlot slot,final ItemStack itemStack){
        final List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();
        equipmentList.add(this.getPairedItems(slot,itemStack));
        return new PacketPlayOutEntityEquipment(npcEntity.af(),equipmentList);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(final ItemSlot itemSlot ,final ItemStack itemStack) {
        // The lowercased ItemSlot name is passed to EnumItemSlot.a, and asNMSCopy turns the Bukkit
        // stack into an NMS stack.
        return new Pair<>(EnumItemSlot.a(itemSlot.getName().toLowerCase()), CraftItemStack.asNMSCopy(itemStack));
    }

    private World getWorld(){
        return this.location.getWorld();
    }


    /**
     * Sends the look packet first and the head rotation second, both only to this player, using
     * the stored location's yaw and pitch.
     */
    @Override
    public void rotateHead(Player player) {
        final List<Packet<?>> rotationPackets = getRotationPackets();

        this.sendPacket(player,rotationPackets.get(0));
        this.sendPacket(player,rotationPackets.get(1));

    }

    /**
     * Returns exactly two packets, the look at index 0 and the head rotation at index 1;
     * rotateHead and teleportEntity index into them by that order.
     */
    private List<Packet<?>> getRotationPackets(){
        final Location location = this.location.clone();
        // Yaw and pitch are both scaled to 1/256-turn steps.
        final PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                npcEntity.af(),(byte) (location.getYaw() * 256.0F / 360.0F), (byte) (location.getPitch() * 256.0F / 360.0F), true);
        final PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(
                npcEntity,(byte) (this.location.getYaw() * 256.0F / 360.0F));
        return Lists.newArrayList(look,headRotation);
    }

    @Override
    public void teleportEntity(Location location) {
        // The location must be stored first, since getRotationPackets and broadcastPacket both
        // read it.
        this.location = location;
        final List<Packet<?>> rotationPackets = getRotationPackets();

        this.npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(),
                this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(npcEntity);
        // Index 1 always holds the head rotation packet, so the cast holds.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);

        final PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);

        // Rotation goes out before the teleport, and only to players in the new location's world,
        // because broadcastPacket reads the updated location.
        this.broadcastPacket(rotationPackets.get(0));
        this.broadcastPacket(rotationPackets.get(1));

        this.broadcastPacket(teleport);

    }

    @Override
    public void setGlowing(boolean flag) {
        // Changes only the server-side entity; no packet is broadcast here.
        this.npcEntity.i(flag);
    }

    @Override
    public void setSkinData(SkinData skinData) {
        // Only the profile is replaced; the current entity and cached packets keep the old profile
        // until respawn builds a new entity from this one.
        this.gameProfile = getGameProfile(skinData);
    }

    @Override
    public int getEntityID() {
        // Reads from the live entity, not from the entityID field.
        return this.npcEntity.af();
    }

    @Override
    public UUID getUUID() {
        return this.npcEntity.cs();
    }

    @Override
    public void sendAnimation(int animationId) {
        this.broadcastPacket(new PacketPlayOutAnimation(npcEntity,animationId));
    }

    @Override
    public void equip(ItemSlot itemSlot, ItemStack itemStack) {
        this.broadcastPacket(this.getEquip(itemSlot,itemStack));
    }

    /**
     * The player must be a CraftPlayer and the packet an NMS Packet, or the casts throw
     * ClassCastException.
     */
    private void sendPacket(final Player player,final Object packet){
        ((CraftPlayer)player).getHandle().b.a((Packet<?>) packet);
    }


    @Override
    public boolean isDeleted() {
        return this.isDeleted;
    }

    /**
     * Afterwards isDeleted returns true and npcEntity is null, so methods that reach the entity,
     * such as teleportEntity or getEntityID, throw NullPointerException; callers check isDeleted
     * before using the instance.
     */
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
        if (this.hologram != null){
            this.hologram.delete();
        }
        this.hologram = null;
    }
}
