/*
 * Packet-only mob NPC. The constructor spawns a real Bukkit entity, applies the mob settings to
 * it, removes it, and keeps its NMS handle, and all spawn, destroy, head rotation, metadata and
 * equipment packets are built from that handle. Nothing stays in the world, so players see the mob
 * only through packets sent to them. teleportEntity moves the handle and rebuilds the cached spawn
 * and rotation packets, while delete drops the handle, the cached packets and the hologram.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.servernpc.utils.XSeries.XMaterial;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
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
    private final MobSettings mobSettings;
    private final EntityType entityType;
    /**
     * Replaced by teleportEntity and read whenever rotation packets are built.
     */
    private Location location;
    private SnakeHologram hologram;
    /**
     * Handle of the removed entity; the source of the entity id, UUID and data watcher.
     */
    private EntityLiving npcEntity;
    /**
     * Rebuilt on teleport; the destroy packet is not, because it depends only on the unchanged
     * entity id.
     */
    private PacketPlayOutSpawnEntityLiving spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private boolean deleted;

    public Mob(NPCSettings npcSettings, EntityType entityType) {
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        this.mobSettings = npcSettings.getMobSettings();
        this.hologram = npcSettings.getHologram();
        // Must come after the field assignments, because getDefaultWatcher reads entityType,
        // mobSettings, npcSettings and location.
        constructor(location);
        if (hologram != null)
            hologram.spawn();
    }

    @Override
    public void constructor(Location location) {
        // Everything below depends on this handle, so it is built first.
        this.npcEntity = getDefaultWatcher();
        this.spawnPacket = new PacketPlayOutSpawnEntityLiving(npcEntity);
        this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.getId());
        // Yaw is scaled to 256 steps per turn: a yaw of 90 gives 90*256/360 = 64, and 270 gives
        // 192, which the byte cast wraps to -64, the same angle.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((int) (getLocation().getYaw() * 256.0F / 360.0F)));
    }

    // Spawns a real entity to configure it, then removes it and keeps its NMS handle for packets
    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned: an unknown name makes
        // valueOf on the upper-cased setting throw IllegalArgumentException.
        Villager.Type villagerType = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        // Throws NullPointerException when the location has no world.
        Entity entity = Objects.requireNonNull(location.getWorld()).spawnEntity(location, entityType);
        // Glowing is set on the real entity before removal, so it ends up in the handle's state.
        entity.setGlowing(npcSettings.getGlowingSettings().isGlowing());

        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();

        boolean baby = mobSettings.isBaby();
        boolean angry = mobSettings.isAngry();
        int slimeSize = mobSettings.getSlimeSize();

        // Only the listed types get baby or adult set; any other type ignores baby, dyeColor and
        // angry.
        if (entityType.equals(EntityType.VILLAGER)) {
            ((Villager) entity).setProfession(profession);
            if (baby)
                ((Villager) entity).setBaby();
            else ((Villager) entity).setAdult();
            ((Villager) entity).setVillagerType(villagerType);
        } else if (entityType.equals(EntityType.PIG)) {
            if (baby)
                ((Pig) entity).setBaby();
            else ((Pig) entity).setAdult();
        } else if (entityType.equals(EntityType.SHEEP)) {
            // The sheep keeps its default color when no dye is configured.
            if (dyeColor != null)
                ((Sheep) entity).setColor(dyeColor);
            if (baby)
                ((Sheep) entity).setBaby();
            else ((Sheep) entity).setAdult();
        } else if (entityType.equals(EntityType.COW)) {
            if (baby)
                ((Cow) entity).setBaby();
            else ((Cow) entity).setAdult();
        } else if (entityType.equals(EntityType.MUSHROOM_COW)) {
            if (baby)
                ((MushroomCow) entity).setBaby();
            else ((MushroomCow) entity).setAdult();
        } else if (entityType.equals(EntityType.OCELOT)) {
            if (baby)
                ((Ocelot) entity).setBaby();
            else ((Ocelot) entity).setAdult();
        } else if (entityType.equals(EntityType.CHICKEN)) {
            if (baby)
                ((Chicken) entity).setBaby();
            else ((Chicken) entity).setAdult();
        } else if (entityType.equals(EntityType.WOLF)) {
            ((Wolf) entity).setAngry(angry);
            if (baby)
                ((Wolf) entity).setBaby();
            else ((Wolf) entity).setAdult();
        } else if (entityType.equals(EntityType.HORSE)) {
            if (baby)
                ((Horse) entity).setBaby();
            else ((Horse) entity).setAdult();
        } else if (entityType.equals(EntityType.RABBIT)) {
            if (baby)
                ((Rabbit) entity).setBaby();
            else ((Rabbit) entity).setAdult();
        }

        // This is a separate if, so slime size is applied apart from the chain above.
        if (entityType.equals(EntityType.SLIME))
            ((Slime) entity).setSize(slimeSize);

        // The entity leaves the world at once, but its handle stays usable for building packets.
        entity.remove();
        return (EntityLiving) ((CraftEntity) entity).getHandle();
    }

    @Override
    public void rotateHead(Player player) {
        // Both packets are built fresh from the current location and sent only to this player:
        // first the body look, then the head.
        List<Packet<?>> rotationPackets = getRotationPackets();
        sendPacket(player, rotationPackets.get(0));
        sendPacket(player, rotationPackets.get(1));
    }

    @Override
    public void teleportEntity(Location location) {
        this.location = location;

        // Moving the handle first makes the spawn and teleport packets built below carry the new
        // coordinates.
        npcEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // The spawn and head rotation packets are rebuilt at the new place so players who render
        // later get fresh ones.
        this.spawnPacket = new PacketPlayOutSpawnEntityLiving(npcEntity);

        PacketPlayOutEntityTeleport tpPacket = new PacketPlayOutEntityTeleport(npcEntity);

        List<Packet<?>> rotationPackets = getRotationPackets();
        // Index 1 is the head rotation packet, which replaces the cached one.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);

        // Goes only to players in the mob's world, in the order look, head, teleport.
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(tpPacket);
    }

    @Override
    public void equip(ItemSlot slot, ItemStack itemStack) {
        // Sent once to same-world players; the item is not stored in the NPC settings.
        broadcastPacket(getEquip(slot, itemStack));
    }

    @Override
    public void setGlowing(boolean glowing) {
        // Changes the handle only and sends no packet itself.
        npcEntity.glowing = glowing;
    }

    @Override
    public NPCSettings getNpcSettings() {
        return npcSettings;
    }

    @Override
    public int getEntityID() {
        return npcEntity.getId();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.getUniqueID();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getSpawnPacket() {
        return spawnPacket;
    }

    @Override
    public Object getDestroyPacket() {
        return destroyPacket;
    }

    @Override
    public Object getEntityMetadata() {
        // Built fresh on each call from the handle's current data watcher.
        return new PacketPlayOutEntityMetadata(npcEntity.getId(), npcEntity.getDataWatcher(), true);
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        // Slots holding air are skipped, and all other items go into one equipment packet. When
        // all six slots are air, the returned list is empty.
        List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list = Lists.newArrayList();

        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chestPlate = npcSettings.getInventorySettings().getChest();
        ItemStack legging = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack secondHand = npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> packets = Lists.newArrayList();

        // The air type comes from XMaterial, so each slot is compared against the server's own air
        // material.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial()))
            list.add(getPairedItems(ItemSlot.HELMET, helmet));
        if (!chestPlate.getType().equals(XMaterial.AIR.parseMaterial()))
            list.add(getPairedItems(ItemSlot.CHEST_PLATE, chestPlate));
        if (!legging.getType().equals(XMaterial.AIR.parseMaterial()))
            list.add(getPairedItems(ItemSlot.LEGGINGS, legging));
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial()))
            list.add(getPairedItems(ItemSlot.BOOTS, boots));
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial()))
            list.add(getPairedItems(ItemSlot.HAND, mainHand));
        if (!secondHand.getType().equals(XMaterial.AIR.parseMaterial()))
            list.add(getPairedItems(ItemSlot.OFF_HAND, secondHand));
        if (!list.isEmpty())
            packets.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(npcEntity.getId(), list), player, false, 0));

        return packets;
    }

    /**
     * Builds a packet for a single slot, which equip broadcasts.
     */
    public Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack equipment) {
        List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list = Lists.newArrayList();
        list.add(getPairedItems(itemSlot, equipment));
        return new PacketPlayOutEntityEquipment(npcEntity.getId(), list);
    }

    private Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack> getPairedItems(ItemSlot itemSlot, ItemStack itemStack) {
        // The slot name is lower-cased for EnumItemSlot.fromName, and asNMSCopy copies the Bukkit
        // stack, so later changes to it do not reach the packet.
        return Pair.of(EnumItemSlot.fromName(itemSlot.getName().toLowerCase()), CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public World getWorld() {
        return getLocation().getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    private List<Packet<?>> getRotationPackets() {
        Location location = this.location.clone();

        // The yaw and the pitch are both scaled to 256 steps per turn.
        PacketPlayOutEntity.PacketPlayOutEntityLook entityLookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.getId(), (byte) ((int) (location.getYaw() * 256.0F / 360.0F)), (byte) ((int) (location.getPitch() * 256.0F / 360.0F)), true);

        // Head rotation carries yaw only.
        PacketPlayOutEntityHeadRotation entityHeadRotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((int) (getLocation().getYaw() * 256.0F / 360.0F)));

        return Lists.newArrayList(entityLookPacket, entityHeadRotationPacket);
    }

    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players in other worlds are skipped.
            if (!getWorld().equals(player.getWorld())) continue;
            sendPacket(player, packet);
        }
    }

    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public void delete() {
        // No destroy packet is sent here, and getDestroyPacket returns null afterwards, so players
        // must be sent the destroy packet before this call.
        spawnPacket = null;
        destroyPacket = null;
        npcEntity = null;
        rotationPacket = null;
        if (hologram != null) {
            hologram.delete();
        }
        hologram = null;
        // The only place deleted is set; nothing resets it.
        deleted = true;
    }

}
