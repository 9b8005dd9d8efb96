/*
 * Represents a fake player that exists only as packets. respawn builds an NMS player entity from
 * the settings' location and a game profile that carries the skin. It then caches the spawn,
 * tab-list add and remove, head rotation, arm swing and destroy packets, which callers fetch
 * through the Object-typed getters and send themselves. Metadata, equipment, look and teleport
 * packets are built on demand. teleportEntity, sendAnimation and equip broadcast to online players
 * in the NPC's world, while rotateHead targets one player and setEquipment only returns a queue
 * entry.
 */
package com.lorvelio.servernpc.nms.v1_20_R1.entities;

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

import java.util.Collection;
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
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Person implements IPerson {

    /**
     * Source of the profile UUID and name, the starting location, the hologram, the glow flag and
     * the six items read by setEquipment.
     */
    private final NPCSettings npcSettings;
    /**
     * Set only by delete; nothing in this class clears it again.
     */
    private boolean isDeleted;

    //Data to build NPC.
    private int entityID;
    /**
     * Current position, replaced by respawn and teleportEntity; its world decides which players
     * broadcastPacket reaches.
     */
    private Location location;
    private MinecraftServer nmsServer;
    private WorldServer nmsWorld;
    /**
     * Replaced by each respawn, so packets cached before that still refer to the previous entity
     * object.
     */
    private EntityPlayer npcEntity;
    /**
     * Read by createEntity; setSkinData swaps it, but the new skin is only used once the next
     * respawn builds a fresh entity from it.
     */
    private GameProfile gameProfile;

    //NPC Packets.
    private PacketPlayOutNamedEntitySpawn spawnPacket;
    /**
     * These are built together in respawn and returned unchanged by the getters, so they only
     * match the current entity after a respawn.
     */
    private ClientboundPlayerInfoUpdatePacket addTablesPacket;
    private ClientboundPlayerInfoRemovePacket removeTablesPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutAnimation swingArmPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;

    //Hologram
    private SnakeHologram hologram;

    /**
     * Create a Custom Fake player using the given skin data
     * @param npcSettings Object of NPC settings
     * @param skinData Object of the skin
     * @param entityID Entity id (Or zero for auto generation)
     */

    public Person(NPCSettings npcSettings, SkinData skinData,int entityID) {
        // npcSettings is assigned first because getGameProfile reads the field, not a parameter.
        this.npcSettings = npcSettings;
        this.gameProfile = getGameProfile(skinData);
        this.hologram = npcSettings.getHologram();
        this.entityID = entityID;
        // The hologram, when the settings provide one, is spawned before the NPC itself.
        if (hologram != null){
            hologram.spawn();
        }

        respawn(npcSettings.getLocation().toLocation());
    }

    @Override
    public void respawn(Location location) {
        this.location = location;
        this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
        this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();

        createEntity();

        //Enable all skin parts.
        this.npcEntity.aj().b(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);

        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        this.entityID = npcEntity.af();

        //Create the tab list "add player" packet.
        EnumSet<ClientboundPlayerInfoUpdatePacket.a> mode = EnumSet.noneOf(ClientboundPlayerInfoUpdatePacket.a.class);
        mode.add(ClientboundPlayerInfoUpdatePacket.a.a);
        mode.add(ClientboundPlayerInfoUpdatePacket.a.f);
        this.addTablesPacket = new ClientboundPlayerInfoUpdatePacket(mode, Collections.singleton(this.npcEntity));

        this.removeTablesPacket = new ClientboundPlayerInfoRemovePacket(Lists.newArrayList(npcEntity.fM().getId()));
        // Yaw in degrees is scaled to 256 steps per turn: 90 gives 64, and 270 gives 192, which
        // the byte cast wraps to -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity,(byte)(int)(this.location.getYaw() * 256.0F / 360.0F));
        this.swingArmPacket = new PacketPlayOutAnimation(this.npcEntity, 0);//0 - main arm swing

        this.destroyPacket = new PacketPlayOutEntityDestroy(this.npcEntity.af());
    }

    @Override
    public Object getSwingArmPacket() {
        return swingArmPacket;
    }

    /**
     * Only online players whose world equals the NPC's current world receive the packet.
     */
    private void broadcastPacket(Packet<?> packet){
        for (Player worldPlayer : Bukkit.getOnlinePlayers()) {
            if (!getWorld().equals(worldPlayer.getWorld()))continue;
            sendPacket(worldPlayer,packet);
        }
    }

    /**
     * Always creates a new player object; position, yaw and pitch come from location and the glow
     * flag from the settings.
     */
    private void createEntity(){
        npcEntity = new EntityPlayer(nmsServer, nmsWorld, gameProfile);
        if (entityID != 0)npcEntity.e(entityID);
        npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        npcEntity.i(npcSettings.getGlowingSettings().isGlowing());
    }

    private GameProfile getGameProfile(SkinData skinData){
        UUID uuid = npcSettings.getUniqueId();
        // The name is cut to at most 16 characters, so a 20-character display name keeps its first
        // 16 and a shorter one is kept whole.
        String name = npcSettings.getDisplayName().substring(0, Math.min(npcSettings.getDisplayName().length(), 16));
        GameProfile gameProfile = new GameProfile(uuid,name);
        // The skin's value and signature are stored under the profile's textures property.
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
        // Built fresh on every call from the entity's current data, unlike the cached packets.
        return new PacketPlayOutEntityMetadata(this.npcEntity.af(), this.npcEntity.aj().c());
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> slots = Lists.newArrayList();

        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = npcSettings.getInventorySettings().getChest();
        ItemStack legs = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHand = npcSettings.getInventorySettings().getSecondHand();

        List<SnakePacketQueue> toReturn = Lists.newArrayList();

        if(!helmet.getType().equals(XMaterial.AIR.parseMaterial()))
            slots.add(getPairedItems(ItemSlot.HELMET, helmet));
        if(!chest.getType().equals(XMaterial.AIR.parseMaterial()))
            slots.add(getPairedItems(ItemSlot.CHEST_PLATE, chest));
        if(!legs.getType().equals(XMaterial.AIR.parseMaterial()))
            slots.add(getPairedItems(ItemSlot.LEGGINGS, legs));
        if(!boots.getType().equals(XMaterial.AIR.parseMaterial()))
            slots.add(getPairedItems(ItemSlot.BOOTS, boots));
        if(!mainHand.getType().equals(XMaterial.AIR.parseMaterial()))
            slots.add(getPairedItems(ItemSlot.HAND, mainHand));
        if(!offHand.getType().equals(XMaterial.AIR.parseMaterial()))
            slots.add(getPairedItems(ItemSlot.OFF_HAND, offHand));

        if (!slots.isEmpty()){
            toReturn.add(new SnakePacketQueue(
                    new PacketPlayOutEntityEquipment(npcEntity.af(), slots),
                    player,false,0));
        }
    return  toReturn;
    }

    /**
     * Builds a one-slot equipment packet and, unlike setEquipment, does no air check on the item.
     */
    private Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot , org.bukkit.inventory.ItemStack itemStack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> slots = Lists.newArrayList();
        slots.add(getPairedItems(itemSlot, itemStack));
        return new PacketPlayOutEntityEquipment(npcEntity.af(),slots);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot slot,ItemStack itemStack){
        // The slot is looked up by its lowercased name, and the Bukkit stack is converted with
        // CraftItemStack.asNMSCopy.
        return Pair.of(EnumItemSlot.a(slot.getName().toLowerCase()), CraftItemStack.asNMSCopy(itemStack));
    }

    private World getWorld (){
        return location.getWorld();
    }

    @Override
    public void rotateHead(Player player) {
        List<Packet<?>> packets = getRotationPackets();
        sendPacket(player,packets.get(0));
        sendPacket(player,packets.get(1));
    }

    /**
     * Both angles use the same degree-to-256 scaling as respawn, so a pitch of 45 becomes 32.
     * Index 0 holds the look packet and index 1 the head rotation, an order rotateHead and
     * teleportEntity depend on.
     */
    private List<Packet<?>> getRotationPackets(){
        Location loc = location.clone();
        PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                npcEntity.af(), (byte)(int)(loc.getYaw() * 256.0F / 360.0F), (byte)(int)(loc.getPitch() * 256.0F / 360.0F), true);
        PacketPlayOutEntityHeadRotation rotation =  new PacketPlayOutEntityHeadRotation(npcEntity,
                (byte) (int) (this.location.getYaw() * 256.0F / 360.0F));
        return Lists.newArrayList(look, rotation);
    }

    @Override
    public void teleportEntity( Location location) {
        // location is assigned before getRotationPackets so the new packets carry the new yaw and
        // pitch.
        this.location = location;
        List<Packet<?>> packets =  getRotationPackets();
        npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
        // The cached spawn and head rotation packets follow, so players who render it later see it
        // at the new place and facing.
        this.spawnPacket = new PacketPlayOutNamedEntitySpawn(this.npcEntity);
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) packets.get(1);
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(npcEntity);
        // Look, head rotation and teleport go out in that order, and only to players in the new
        // location's world, since getWorld reads the updated field.
        broadcastPacket(packets.get(0));
        broadcastPacket(packets.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void setGlowing(boolean glowing) {
        npcEntity.i(glowing);
    }

    @Override
    public void setSkinData(SkinData skinData) {
        this.gameProfile = getGameProfile(skinData);
    }

    @Override
    public int getEntityID() {
        // Read from the entity rather than the entityID field, so it reflects the entity made by
        // the latest respawn.
        return npcEntity.af();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.ct();
    }

    @Override
    public void sendAnimation(int i) {
        // The animation number is passed through unchanged; respawn uses 0 for the main arm swing.
        broadcastPacket(new PacketPlayOutAnimation(npcEntity, i));
    }

    @Override
    public void equip(ItemSlot itemSlot, org.bukkit.inventory.ItemStack itemStack) {
        broadcastPacket(getEquip(itemSlot, itemStack));
    }

    /**
     * The packet argument is cast to an NMS Packet, so passing any other object throws
     * ClassCastException.
     */
    private void sendPacket(Player player, Object packet){
        ((CraftPlayer)player).getHandle().c.a((Packet<?>)packet);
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
        if (hologram != null){
            hologram.delete();
        }
        this.hologram = null;
    }
}
