/*
 * Represents a configured mob NPC through packets. A real entity of the chosen type is spawned
 * briefly to take its settings, then removed at once. Its server-side handle is kept as the
 * template for spawn, destroy, head rotation, metadata and equipment packets. The constructor
 * builds that handle and the cached packets, then spawns the hologram. Teleports rebuild the
 * cached spawn and rotation packets and send movement to players in the mob's world. Delete clears
 * all of it and marks the mob deleted.
 */
package com.lorvelio.servernpc.nms.v1_19_R3.entities;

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
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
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

    /**
     * Read once from the settings at construction.
     */
    private final String name;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;
    private final EntityType entityType;
    /**
     * Replaced by teleportEntity; getWorld, getLocation and the rotation packets all read it.
     */
    private Location location;
    private SnakeHologram hologram;
    private EntityLiving npcEntity;
    /**
     * Cached packets built by constructor. Spawn and rotation are rebuilt on teleport, destroy is
     * not, and delete sets all three to null.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    /**
     * Set only by delete and never reset.
     */
    private boolean deleted;

    public Mob(NPCSettings npcSettings, EntityType entityType) {
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        this.mobSettings = npcSettings.getMobSettings();
        this.hologram = npcSettings.getHologram();

        // Must run after the fields above are set, since getDefaultWatcher reads location,
        // entityType, npcSettings and mobSettings.
        constructor(location);

        if (hologram != null) {
            hologram.spawn();
        }
    }

    @Override
    public void constructor(Location location) {
        npcEntity = getDefaultWatcher();
        npcEntity.i(npcSettings.getGlowingSettings().isGlowing());

        // Built after the glowing flag is passed to the entity, so the cached spawn packet is made
        // from the configured entity.
        spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.af());

        // Yaw maps from degrees to 256 steps per turn. For example, 90 gives 64, and 180 gives
        // 128, which the byte cast wraps to -128. 270 gives 192, stored as -64 just like -90.
        rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (getLocation().getYaw() * 256.0F / 360.0F));
    }

    /**
     * Spawns a real Bukkit entity at the stored location only to configure it, removes it from the
     * world, and returns its server-side handle as the packet template. A null world makes
     * requireNonNull throw before anything spawns. Each cast below matches the entity type its
     * branch tests.
     */
    @SuppressWarnings("deprecation")
    private EntityLiving getDefaultWatcher() {

        // Only a villager reads its type, before any entity is spawned: valueOf throws
        // IllegalArgumentException if the configured villager type is not an enum name once
        // upper-cased.
        Villager.Type villagerType = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        org.bukkit.entity.Entity entity = Objects.requireNonNull(location.getWorld()).spawnEntity(location, entityType);
        entity.setGlowing(npcSettings.getGlowingSettings().isGlowing());

        // All options are read for every type but applied only in the branch that uses them.
        // Colour is set only for sheep and only when not null, angry only for wolves, and
        // profession and villager type only for villagers.
        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();
        boolean isBaby = mobSettings.isBaby();
        boolean isAngry = mobSettings.isAngry();
        int slimeSize = mobSettings.getSlimeSize();

        if (entityType.equals(EntityType.VILLAGER)) {
            ((Villager) entity).setProfession(profession);

            if (isBaby) {
                ((Villager) entity).setBaby();
            } else {
                ((Villager) entity).setAdult();
            }

            ((Villager) entity).setVillagerType(villagerType);
        } else if (entityType.equals(EntityType.PIG)) {
            if (isBaby) {
                ((Pig) entity).setBaby();
            } else {
                ((Pig) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.SHEEP)) {
            if (dyeColor != null) {
                ((Sheep) entity).setColor(dyeColor);
            }
            if (isBaby) {
                ((Sheep) entity).setBaby();
            } else {
                ((Sheep) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.COW)) {
            if (isBaby) {
                ((Cow) entity).setBaby();
            } else {
                ((Cow) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.MUSHROOM_COW)) {
            if (isBaby) {
                ((MushroomCow) entity).setBaby();
            } else {
                ((MushroomCow) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.OCELOT)) {
            if (isBaby) {
                ((Ocelot) entity).setBaby();
            } else {
                ((Ocelot) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.CHICKEN)) {
            if (isBaby) {
                ((Chicken) entity).setBaby();
            } else {
                ((Chicken) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.WOLF)) {
            ((Wolf) entity).setAngry(isAngry);

            if (isBaby) {
                ((Wolf) entity).setBaby();
            } else {
                ((Wolf) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.HORSE)) {
            if (isBaby) {
                ((Horse) entity).setBaby();
            } else {
                ((Horse) entity).setAdult();
            }
        } else if (entityType.equals(EntityType.RABBIT)) {
            if (isBaby) {
                ((Rabbit) entity).setBaby();
            } else {
                ((Rabbit) entity).setAdult();
            }
        }

        // Slime size has its own check. Types named in no branch keep their spawn defaults apart
        // from glowing.
        if (entityType.equals(EntityType.SLIME)) {
            ((Slime) entity).setSize(slimeSize);
        }

        // The handle is still returned after removal; packets are built from it, not from a live
        // entity.
        entity.remove();
        return ((net.minecraft.world.entity.EntityLiving) ((CraftEntity) entity).getHandle());
    }

    @Override
    public void rotateHead(Player player) {
        // The look packet goes before the head rotation, the same order teleportEntity uses.
        List<Packet<?>> packets = getRotationPackets();
        sendPacket(player, packets.get(0));
        sendPacket(player, packets.get(1));
    }

    @Override
    public void teleportEntity(Location location) {
        // The field is set first because getRotationPackets reads it, so the new yaw and pitch
        // come from this location.
        this.location = location;
        npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // The cached spawn and head rotation packets are rebuilt so players who see the NPC later
        // get the new position and facing.
        spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);

        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(npcEntity);

        List<Packet<?>> packets = getRotationPackets();
        // Keeps the freshly built head rotation as the cached one, so getRotationPacket matches
        // the new facing.
        rotationPacket = (PacketPlayOutEntityHeadRotation) packets.get(1);
        // Look and head rotation go out before the teleport, and only to players in the mob's
        // world, through this class's broadcastPacket.
        broadcastPacket(packets.get(0));
        broadcastPacket(packets.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void equip(ItemSlot equipmentSlot, ItemStack itemStack) {
        // A one-slot equipment packet for same-world players. The settings' inventory is not
        // updated, so setEquipment still sends the configured items.
        broadcastPacket(getEquip(equipmentSlot, itemStack));
    }

    @Override
    public void setGlowing(boolean toggle) {
        // Passed to the entity only. No packet is sent, and the next getEntityMetadata call builds
        // its packet from the entity.
        npcEntity.i(toggle);
    }

    @Override
    public NPCSettings getNpcSettings() {
        return npcSettings;
    }

    @Override
    public int getEntityID() {
        return npcEntity.af();
    }

    @Override
    public UUID getUUID() {
        return npcEntity.cs();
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
        // Built fresh on each call rather than cached like the spawn packet.
        return new PacketPlayOutEntityMetadata(npcEntity.af(), npcEntity.aj().c());
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    /**
     * Gathers each non-air slot in the order helmet, chestplate, leggings, boots, main hand,
     * off-hand into one equipment packet for this player. With all six slots air the list is
     * empty; otherwise it holds exactly one queue entry. For example, a helmet and a sword give
     * one packet with two pairs.
     */
    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = Lists.newArrayList();

        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chestplate = npcSettings.getInventorySettings().getChest();
        ItemStack leggings = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHand = npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> presetList = Lists.newArrayList();

        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipment.add(getPairedItems(ItemSlot.HELMET, helmet));
        }
        if (!chestplate.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipment.add(getPairedItems(ItemSlot.CHEST_PLATE, chestplate));
        }
        if (!leggings.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipment.add(getPairedItems(ItemSlot.LEGGINGS, leggings));
        }
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipment.add(getPairedItems(ItemSlot.BOOTS, boots));
        }
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipment.add(getPairedItems(ItemSlot.HAND, mainHand));
        }
        if (!offHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipment.add(getPairedItems(ItemSlot.OFF_HAND, offHand));
        }
        if (!equipment.isEmpty()) {
            presetList.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(npcEntity.af(), equipment), player, false, 0));
        }
        return presetList;
    }

    public Packet<PacketListenerPlayOut> getEquip(ItemSlot equipmentSlot, ItemStack itemStack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = Lists.newArrayList();
        equipment.add(getPairedItems(equipmentSlot, itemStack));
        return new PacketPlayOutEntityEquipment(npcEntity.af(), equipment);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot itemSlot, ItemStack itemStack) {
        // The slot's name is lower-cased and passed to EnumItemSlot.a, and the item goes in as an
        // NMS copy, so later changes to the Bukkit item do not reach the packet.
        return Pair.of(EnumItemSlot.a(itemSlot.getName().toLowerCase()), CraftItemStack.asNMSCopy(itemStack));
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

    @SuppressWarnings("deprecation")
    private List<Packet<?>> getRotationPackets() {
        // The look packet reads a clone while the head rotation reads getLocation(); both give the
        // same yaw.
        Location location = this.location.clone();

        // Pitch gets the same 256/360 scaling as yaw.
        PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.af(), (byte) (location.getYaw() * 256.0F / 360.0F), (byte) (location.getPitch() * 256.0F / 360.0F), true);
        PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (getLocation().getYaw() * 256.0F / 360.0F));
        return Lists.newArrayList(look, headRotation);
    }

    @SuppressWarnings("all")
    public void broadcastPacket(Packet<?> packet) {
        for (Player all : Bukkit.getOnlinePlayers()) {
            // Players in other worlds are skipped, with the mob's world taken from its stored
            // location.
            if (!getWorld().equals(all.getWorld())) continue;
            sendPacket(all, packet);
        }
    }

    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public void delete() {
        // Nothing is sent to players here. A caller that wants clients to remove the mob must take
        // getDestroyPacket before this, since it returns null afterwards. Methods that read
        // npcEntity throw a NullPointerException once it is cleared.
        spawnPacket = null;
        destroyPacket = null;
        npcEntity = null;
        rotationPacket = null;

        if (hologram != null) {
            hologram.delete();
        }

        hologram = null;
        deleted = true;
    }

}
