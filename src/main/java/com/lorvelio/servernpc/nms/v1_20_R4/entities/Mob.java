/*
 * Builds a mob NPC from NPCSettings and keeps its NMS handle together with cached packets for
 * showing it to players. At construction the entity is spawned through the Bukkit API to apply its
 * traits, then removed from the world, and the handle is kept as the source of the spawn, destroy,
 * head rotation, metadata and equipment packets. teleportEntity, equip and broadcastPacket send to
 * every online player in the NPC's world, while rotateHead and sendPacket target a single player.
 * delete drops the handle and the cached packets and marks the NPC deleted, after which the
 * methods that read npcEntity cannot be used.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.cryptomorin.xseries.XMaterial;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumItemSlot;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;

public class Mob implements IMob {
    private final String name;
    private final NPCSettings npcSettings;
    /**
     * Source of villager type, profession, dye color, baby, angry and slime size, all read once in
     * getDefaultWatcher.
     */
    private final MobSettings mobSettings;
    private final EntityType entityType;
    /**
     * Updated by teleportEntity; getWorld, broadcastPacket and the rotation packets all follow
     * this value.
     */
    private Location location;
    private SnakeHologram hologram;

    /**
     * Handle of the removed Bukkit entity; null after delete.
     */
    private EntityLiving npcEntity;
    /**
     * Cached snapshot built from npcEntity; teleportEntity replaces it, delete sets it to null.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    /**
     * Set only by delete and never reset.
     */
    private boolean deleted;

    /**
     * Create a new instance of a mob NPC
     *
     * @param npcSettings
     * @param entityType
     */
    public Mob(NPCSettings npcSettings, EntityType entityType) {
        // All these fields must be set before constructor runs, because getDefaultWatcher reads
        // location, entityType, npcSettings and mobSettings.
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        this.mobSettings = npcSettings.getMobSettings();
        this.hologram = npcSettings.getHologram();
        constructor(this.location);

        // Settings without a hologram skip this step; the hologram is spawned after the entity
        // exists.
        if (hologram != null) {
            hologram.spawn();
        }
    }

    /**
     * Create NPC entity
     *
     * @param location
     */
    @Override
    public void constructor(Location location) {
        // The entity has to exist before the packets below are built, since each of them reads
        // from it.
        npcEntity = getDefaultWatcher();
        npcEntity.j(npcSettings.getGlowingSettings().isGlowing());
        // The spawn packet is a snapshot taken now; later setGlowing calls do not change it,
        // although getEntityMetadata does reflect them.
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        // Stays as it is on teleport, so it keeps targeting the id taken here.
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.npcEntity.al());

        // Yaw in degrees is scaled to 1/256 turns. For example, 90 becomes 64, and 180 becomes
        // 128, which the byte cast wraps to -128. teleportEntity builds it again.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity,
                (byte) (int) (getLocation().getYaw() * 256.0F / 360.0F));
    }

    /**
     * Create the configured entity and return its NMS handle
     *
     * @return
     */
    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned: a villager type string that
        // matches no Villager.Type constant throws IllegalArgumentException and stops construction.
        Villager.Type type = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        // A world-less location throws NullPointerException here.
        Entity entity = Objects.requireNonNull(location.getWorld()).spawnEntity(location, entityType);
        entity.setGlowing(this.npcSettings.getGlowingSettings().isGlowing());

        // These settings are read for every type, but each one is used only by the types listed
        // below.
        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();
        boolean baby = mobSettings.isBaby();
        boolean angry = mobSettings.isAngry();
        int slimeSize = mobSettings.getSlimeSize();

        // Types missing from this chain, apart from SLIME, get no setting beyond glowing.
        if (entityType.equals(EntityType.VILLAGER)) {
            ((Villager) entity).setProfession(profession);
            if (baby) {
                ((Villager) entity).setBaby();
            } else {
                ((Villager) entity).setAdult();
            }
            ((Villager) entity).setVillagerType(type);

        } else if (entityType.equals(EntityType.PIG)) {
            if (baby) {
                ((Pig) entity).setBaby();
            } else {
                ((Pig) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.SHEEP)) {
            if (dyeColor != null) {
                ((Sheep) entity).setColor(dyeColor);
            }
            if (baby) {
                ((Sheep) entity).setBaby();
            } else {
                ((Sheep) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.COW)) {
            if (baby) {
                ((Cow) entity).setBaby();
            } else {
                ((Cow) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.MOOSHROOM)) {
            if (baby) {
                ((MushroomCow) entity).setBaby();
            } else {
                ((MushroomCow) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.OCELOT)) {
            if (baby) {
                ((Ocelot) entity).setBaby();
            } else {
                ((Ocelot) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.CHICKEN)) {
            if (baby) {
                ((Chicken) entity).setBaby();
            } else {
                ((Chicken) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.WOLF)) {
            ((Wolf) entity).setAngry(angry);
            if (baby) {
                ((Wolf) entity).setBaby();
            } else {
                ((Wolf) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.HORSE)) {
            if (baby) {
                ((Horse) entity).setBaby();
            } else {
                ((Horse) entity).setAdult();
            }

        } else if (entityType.equals(EntityType.RABBIT)) {
            if (baby) {
                ((Rabbit) entity).setBaby();
            } else {
                ((Rabbit) entity).setAdult();
            }

        }

        // A separate if rather than part of the chain above, so the size applies regardless of the
        // age branches.
        if (entityType.equals(EntityType.SLIME)) {
            ((Slime) entity).setSize(slimeSize);
        }

        // Removing the entity from the world leaves the handle below carrying the traits that were
        // set, which the packets then describe.
        entity.remove();

        // Fails with ClassCastException if the chosen type is not a living entity.
        return (EntityLiving) ((CraftEntity) entity).getHandle();
    }

    /**
     * Rotate NPC Head
     *
     * @param player
     */
    @Override
    public void rotateHead(Player player) {
        // Index 0 is the body look and index 1 is the head rotation; this player alone gets both,
        // and the cached rotationPacket stays unchanged.
        List<Packet<?>> packets = getRotationPackets();
        sendPacket(player, packets.get(0));
        sendPacket(player, packets.get(1));
    }

    /**
     * Teleport NPC for the Location
     *
     * @param location
     */
    @Override
    public void teleportEntity(Location location) {
        // The location is stored before getRotationPackets runs, because that method reads the new
        // yaw and pitch from it.
        this.location = location;
        this.npcEntity.b(location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
        // The spawn and head rotation packets are rebuilt at the new place so players who render
        // later get fresh ones.
        this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
        // Built after npcEntity has received the new coordinates, so it carries the new position.
        PacketPlayOutEntityTeleport teleportPacket = new PacketPlayOutEntityTeleport(this.npcEntity);
        List<Packet<?>> rotationPackets = getRotationPackets();
        // The head packet at index 1 becomes the cached rotation packet for later renders.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        // Every player in the world receives the look, then the head rotation, then the teleport.
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(teleportPacket);
    }

    /**
     * Equip item for all players in the NPC's world
     *
     * @param pos
     * @param stack
     */
    @Override
    public void equip(ItemSlot pos, ItemStack stack) {
        // Affects only players online in the world right now; the inventory settings that
        // setEquipment reads are left unchanged.
        broadcastPacket(getEquip(pos, stack));
    }

    @Override
    public void setGlowing(boolean glowing) {
        // The stored spawn packet is left as it is; the change only appears in packets built after
        // this call, such as getEntityMetadata.
        this.npcEntity.j(glowing);
    }

    @Override
    public NPCSettings getNpcSettings() {
        return npcSettings;
    }

    /**
     * Get entity ID
     *
     * @return id
     */
    @Override
    public int getEntityID() {
        return this.npcEntity.al();
    }

    /**
     * Get entity uuid
     *
     * @return uuid
     */
    @Override
    public UUID getUUID() {
        return this.npcEntity.cz();
    }

    /**
     * Get Name
     *
     * @return Name
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Get spawn entity packet
     *
     * @return
     */
    @Override
    public Object getSpawnPacket() {
        return this.spawnPacket;
    }

    /**
     * Get destroy entity packet
     *
     * @return
     */
    @Override
    public Object getDestroyPacket() {
        return this.destroyPacket;
    }

    /**
     * Get entity meta data packet
     *
     * @return
     */
    @Override
    public Object getEntityMetadata() {
        // Built anew on every call, unlike the cached spawn, destroy and rotation packets.
        return new PacketPlayOutEntityMetadata(this.npcEntity.al(), this.npcEntity.ap().c());
    }

    /**
     * Get entity rotations packet
     *
     * @return
     */
    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    /**
     * Build the equipment packets for the player
     *
     * @param player
     * @return
     */
    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();
        ItemStack helmetItemStack = npcSettings.getInventorySettings().getHelmet();
        ItemStack chestItemStack = npcSettings.getInventorySettings().getChest();
        ItemStack legsItemStack = npcSettings.getInventorySettings().getLegs();
        ItemStack bootsItemStack = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHandItemStack = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHandItemStack = npcSettings.getInventorySettings().getSecondHand();

        List<SnakePacketQueue> packetQueues = Lists.newArrayList();

        // Each slot counts only when its item is not air; a null item in the settings would throw
        // NullPointerException here.
        if (!helmetItemStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(getPairedItems(ItemSlot.HELMET, helmetItemStack));
        }
        if (!chestItemStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(getPairedItems(ItemSlot.CHEST_PLATE, chestItemStack));
        }
        if (!legsItemStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(getPairedItems(ItemSlot.LEGGINGS, legsItemStack));
        }
        if (!bootsItemStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(getPairedItems(ItemSlot.BOOTS, bootsItemStack));
        }
        if (!mainHandItemStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(getPairedItems(ItemSlot.HAND, mainHandItemStack));
        }
        if (!offHandItemStack.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(getPairedItems(ItemSlot.OFF_HAND, offHandItemStack));
        }
        // When every slot is air, the list comes back empty and nothing is queued; otherwise a
        // single packet carries every filled slot, in the order helmet, chest, legs, boots, main
        // hand, off hand.
        if (!list.isEmpty()) {
            packetQueues.add(new SnakePacketQueue(
                    new PacketPlayOutEntityEquipment(this.npcEntity.al(), list), player, false, 0));
        }
        return packetQueues;
    }

    /**
     * Get Equip packet of specific item
     *
     * @param pos
     * @param stack
     * @return
     */
    public Packet<PacketListenerPlayOut> getEquip(ItemSlot pos, ItemStack stack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = Lists.newArrayList();

        // One slot per packet; equip sends it to the whole world.
        list.add(getPairedItems(pos, stack));
        return new PacketPlayOutEntityEquipment(this.npcEntity.al(), list);
    }

    /**
     * Get Paired item
     *
     * @param pos
     * @param stack
     * @return
     */
    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot pos, ItemStack stack) {
        // The lowercased ItemSlot name is the key passed to EnumItemSlot.a, and asNMSCopy gives
        // the packet its own NMS item instead of the Bukkit stack.
        return Pair.of(EnumItemSlot.a(pos.getName().toLowerCase()), CraftItemStack.asNMSCopy(stack));
    }

    /**
     * Get NPC World
     *
     * @return
     */
    @Override
    public World getWorld() {
        return getLocation().getWorld();
    }

    /**
     * Get NPC location
     *
     * @return
     */
    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Returns if the NPC deleted or not
     *
     * @return
     */
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Get rotation packets
     *
     * @return
     */
    private List<Packet<?>> getRotationPackets() {
        // The pitch gets the same 256/360 scaling as the yaw.
        Location location = this.location.clone();
        // Scaling truncates before the byte cast: a pitch of 45 becomes 32, and a yaw of 10 gives
        // 7.11, which becomes 7.
        PacketPlayOutEntity.PacketPlayOutEntityLook packetPlayOutEntityLook = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.al(),
                (byte) (int) (location.getYaw() * 256.0F / 360.0F),
                (byte) (int) (location.getPitch() * 256.0F / 360.0F), true);
        // Reads the same stored location as the clone above, so both packets carry the same yaw
        // byte.
        PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation(this.npcEntity,
                (byte) (int) (getLocation().getYaw() * 256.0F / 360.0F));

        return Lists.newArrayList(packetPlayOutEntityLook, packetPlayOutEntityHeadRotation);
    }

    /**
     * Broadcast Packet for all players in the NPC's world
     *
     * @param packetPlayOutEntity
     */
    public void broadcastPacket(Packet<?> packetPlayOutEntity) {
        // getWorld follows the current location, so after a teleport to another world only players
        // in the new world receive packets.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (getWorld().equals(player.getWorld())) {
                // Players in other worlds are skipped, so they miss this update.
                sendPacket(player, packetPlayOutEntity);
            }
        }
    }

    /**
     * Send Packet to player
     *
     * @param player
     * @param packetPlayOutEntity
     */
    public void sendPacket(Player player, Object packetPlayOutEntity) {
        ((CraftPlayer) player).getHandle().c.b((Packet<?>) packetPlayOutEntity);
    }

    /**
     * Delete NPC Entity
     */
    @Override
    public void delete() {
        // No packet is sent here, and getDestroyPacket returns null afterwards, so the destroy
        // packet must be fetched before delete.
        this.spawnPacket = null;
        this.destroyPacket = null;
        this.npcEntity = null;
        this.rotationPacket = null;
        if (this.hologram != null) {
            // The hologram is deleted together with the NPC, and the null reference below keeps a
            // second delete from reaching it again.
            this.hologram.delete();
        }
        this.hologram = null;
        deleted = true;
    }
}
