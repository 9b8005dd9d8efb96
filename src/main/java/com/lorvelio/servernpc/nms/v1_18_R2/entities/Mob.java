/*
 * Shows a mob NPC to players through packets. The mob comes from an entity that is spawned in the
 * world to take its settings and then removed. Construction reads NPCSettings, builds that entity,
 * caches its spawn, destroy and head-rotation packets, and then spawns the hologram if one is set.
 * Later, teleportEntity moves the entity and rebuilds the cached spawn and rotation packets, and
 * equip and setEquipment build equipment packets. delete drops the cached objects and sets the
 * deleted flag.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.entities;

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
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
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

@SuppressWarnings("all")
public class Mob implements IMob {

    private final String name;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;
    private final EntityType entityType;
    /**
     * Not final because teleportEntity replaces it. getWorld and the broadcasts then follow the
     * new value.
     */
    private Location location;
    private SnakeHologram hologram;
    private EntityLiving npcEntity;
    /**
     * These packets are built once and handed out by the getters. Teleporting rebuilds only
     * spawnPacket and rotationPacket, and delete sets all three to null.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    /**
     * Set only by delete and never cleared.
     */
    private boolean deleted;

    public Mob(NPCSettings npcSettings, EntityType entityType) {
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        this.mobSettings = npcSettings.getMobSettings();
        this.hologram = npcSettings.getHologram();
        // Needs location, entityType, npcSettings and mobSettings assigned first.
        // getDefaultWatcher and the packet builders read those fields, not the argument.
        constructor(location);
        // The hologram is spawned only after the entity and its packets exist, so an exception in
        // constructor leaves it unspawned.
        if (hologram != null) hologram.spawn();
    }

    @Override
    public void constructor(Location location) {
        // Each call builds a new npcEntity, so calling this again spawns and removes another world
        // entity.
        this.npcEntity = getDefaultWatcher();
        this.npcEntity.i(npcSettings.getGlowingSettings().isGlowing());
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.ae());
        // Yaw maps 360 degrees onto 256 steps. Yaw 90 gives 64. Yaw 270 gives 192, which the byte
        // cast turns into -64.
        rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (getLocation().getYaw() * 256.0F / 360.0F));
    }

    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned: an unknown or null
        // villager type throws here and stops construction.
        Villager.Type type = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        // A real entity of the requested type is spawned at the NPC location so Bukkit's typed
        // setters can be used on it. A location with no world throws NullPointerException here.
        net.minecraft.world.entity.Entity ent = ((CraftEntity) Objects.requireNonNull(location.getWorld()).spawnEntity(location,entityType)).getHandle();
        ent.getBukkitEntity().setGlowing(npcSettings.getGlowingSettings().isGlowing());

        // sub settings
        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();
        boolean baby = mobSettings.isBaby();
        boolean angry = mobSettings.isAngry();
        int size = mobSettings.getSlimeSize();


        // Sub settings are read for every type but used only in the matching branch. Types not
        // listed get none of them, and angry is used only by the WOLF branch.
        if (entityType.equals(EntityType.VILLAGER)) {
            ((Villager) ent.getBukkitEntity()).setProfession(profession);
            if (baby) {
                ((Villager) ent.getBukkitEntity()).setBaby();
            } else {
                ((Villager) ent.getBukkitEntity()).setAdult();
            }
            ((Villager) ent.getBukkitEntity()).setVillagerType(type);
        } else if (entityType.equals(EntityType.PIG)) {
            if (baby) {
                ((Pig) ent.getBukkitEntity()).setBaby();
            } else {
                ((Pig) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.SHEEP)) {
            // A null dye colour leaves the sheep with the colour it spawned with.
            if (dyeColor != null) {
                ((Sheep) ent.getBukkitEntity()).setColor(dyeColor);
            }
            if (baby) {
                ((Sheep) ent.getBukkitEntity()).setBaby();
            } else {
                ((Sheep) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.COW)) {
            if (baby) {
                ((Cow) ent.getBukkitEntity()).setBaby();
            } else {
                ((Cow) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.MUSHROOM_COW)) {
            if (baby) {
                ((MushroomCow) ent.getBukkitEntity()).setBaby();
            } else {
                ((MushroomCow) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.OCELOT)) {
            if (baby) {
                ((Ocelot) ent.getBukkitEntity()).setBaby();
            } else {
                ((Ocelot) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.CHICKEN)) {
            if (baby) {
                ((Chicken) ent.getBukkitEntity()).setBaby();
            } else {
                ((Chicken) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.WOLF)) {
            ((Wolf) ent.getBukkitEntity()).setAngry(angry);
            if (baby) {
                ((Wolf) ent.getBukkitEntity()).setBaby();
            } else {
                ((Wolf) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.HORSE)) {
            if (baby) {
                ((Horse) ent.getBukkitEntity()).setBaby();
            } else {
                ((Horse) ent.getBukkitEntity()).setAdult();
            }
        } else if (entityType.equals(EntityType.RABBIT)) {
            if (baby) {
                ((Rabbit) ent.getBukkitEntity()).setBaby();
            } else {
                ((Rabbit) ent.getBukkitEntity()).setAdult();
            }
        }



        // Slime size is checked apart from the chain above, which has no SLIME branch.
        if (entityType.equals(EntityType.SLIME)) {
            ((Slime) ent.getBukkitEntity()).setSize(size);
        }

        // The entity is removed from the world once its settings are applied, and its handle is
        // kept for building packets. A type that is not an EntityLiving makes the cast below throw
        // ClassCastException, after the removal has already happened.
        ent.getBukkitEntity().remove();
        return (EntityLiving) ((CraftEntity) ent.getBukkitEntity()).getHandle();
    }

    @Override
    public void rotateHead(Player player) {
        // Sends the look packet and then the head rotation packet, to this one player only.
        for (Packet<?> packet : getRotationPackets()) sendPacket(player, packet);
    }

    /**
     * The spawn and head rotation packets are rebuilt after the move, so players who render after
     * this see the NPC at the new spot and facing.
     */
    @Override
    public void teleportEntity(Location location) {
        this.location = location;
        this.npcEntity.b(location.getX(), location.getY(), location.getZ(),location.getYaw(),location.getPitch());
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(npcEntity);
        List<Packet<?>> rotationPackets = getRotationPackets();
        // Index 1 is the head rotation packet, because getRotationPackets returns look first and
        // head second.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        // Rotation goes out before the teleport packet. It reaches only players in the NPC's
        // world, which is now the new location's world.
        for (Packet<?> packet : rotationPackets) broadcastPacket(packet);
        broadcastPacket(tp);
    }

    @Override
    public void equip(ItemSlot itemSlot, ItemStack itemStack) {
        // Reaches only players in the mob's world and leaves npcSettings unchanged. setEquipment
        // for a player rendered later still sends the configured items.
        broadcastPacket(getEquip(itemSlot, itemStack));
    }

    @Override
    public void setGlowing(boolean status) {
        npcEntity.i(status);
    }

    @Override
    public NPCSettings getNpcSettings() {
        return npcSettings;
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
        // Built fresh on each call from the entity's current state, unlike the cached spawn,
        // destroy and rotation packets.
        return new PacketPlayOutEntityMetadata(npcEntity.ae(), npcEntity.ai(), true);
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipList = Lists.newArrayList();
        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = npcSettings.getInventorySettings().getChest();
        ItemStack legs = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack secondHand = npcSettings.getInventorySettings().getSecondHand();
        final List<SnakePacketQueue> queues = Lists.newArrayList();
        // Air slots are skipped, and each item must be non-null because getType is read from it.
        // If all six slots are air, no packet is queued and the returned list is empty. Otherwise
        // one equipment packet carries every non-air slot.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) equipList.add(getPairedItems(ItemSlot.HELMET, helmet));
        if (!chest.getType().equals(XMaterial.AIR.parseMaterial())) equipList.add(getPairedItems(ItemSlot.CHEST_PLATE, chest));
        if (!legs.getType().equals(XMaterial.AIR.parseMaterial())) equipList.add(getPairedItems(ItemSlot.LEGGINGS, legs));
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) equipList.add(getPairedItems(ItemSlot.BOOTS, boots));
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())) equipList.add(getPairedItems(ItemSlot.HAND, mainHand));
        if (!secondHand.getType().equals(XMaterial.AIR.parseMaterial())) equipList.add(getPairedItems(ItemSlot.OFF_HAND, secondHand));
        if (!equipList.isEmpty()) queues.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(npcEntity.ae(), equipList), player,  false, 0));
        return queues;
    }

    public Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack itemStack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipList = Lists.newArrayList();
        equipList.add(getPairedItems(itemSlot, itemStack));
        return new PacketPlayOutEntityEquipment(npcEntity.ae(), equipList);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot itemSlot, ItemStack itemStack) {
        // The ItemSlot name is lowercased before being passed on, and the Bukkit item goes through
        // CraftItemStack.asNMSCopy.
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

    private List<Packet<?>> getRotationPackets() {
        Location loc = location.clone();
        // Pitch gets the same 256/360 scale as yaw. For example, a pitch of 45 is sent as 32.
        PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.ae(), (byte) (loc.getYaw() * 256.0F / 360.0F), (byte) (loc.getPitch() * 256.0F / 360.0F), true);
        // The head packet takes only yaw, read from the live location. The look packet above also
        // carries pitch and uses a clone.
        PacketPlayOutEntityHeadRotation head = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) (getLocation().getYaw() * 256.0F / 360.0F));
        return Lists.<Packet<?>>newArrayList(look, head);
    }

    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players in other worlds are skipped, and nothing resends the packet when they later
            // enter this world.
            if (!getWorld().equals(player.getWorld())) continue;
            sendPacket(player, packet);
        }
    }

    /**
     * The packet must be a Packet and the player a CraftPlayer, or the casts throw
     * ClassCastException.
     */
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public void delete() {
        // After this the packet getters return null, and any method that reads npcEntity, such as
        // getEntityID or equip, throws NullPointerException. Name, settings and location stay
        // readable.
        spawnPacket = null;
        destroyPacket = null;
        npcEntity = null;
        rotationPacket = null;
        // The hologram is deleted only if one was set, and the field is cleared either way.
        if (hologram != null) hologram.delete();
        hologram = null;
        deleted = true;
    }
}
