/*
 * Turns NPCSettings into a mob that players see only through packets. It briefly spawns a real
 * Bukkit entity of the given type to apply villager, age, colour, anger and slime-size options,
 * then removes it and keeps its server handle. constructor caches spawn, destroy and head-rotation
 * packets for that handle, and the getters expose them. teleportEntity moves the handle, refreshes
 * the cached spawn and rotation packets, and broadcasts look, head-rotation and teleport packets
 * to players in the same world. delete nulls the handle and the cached packets, so methods that
 * use npcEntity throw NullPointerException after it.
 */
package com.lorvelio.servernpc.nms.v1_20_R3.entities;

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
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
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

    /*
        Basic stats
    */
    private final String name;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;
    private final EntityType entityType;
    /**
     * Mutable; teleportEntity replaces it, and getWorld, the rotation packets and broadcastPacket
     * all read the current value.
     */
    private Location location;
    /**
     * Spawned in the Mob constructor when non-null, deleted and nulled by delete.
     */
    private SnakeHologram hologram;

    /*

        Internal Stats
     */
    private EntityLiving npcEntity;
    /**
     * The spawn and rotation packets are rebuilt by teleportEntity; the destroy packet keeps the
     * aj() value of the same handle and is built only in constructor.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;

    /**
     * Set only by delete and never reset.
     */
    private boolean deleted;

    /*
        The NPC Object
    */
    public Mob(NPCSettings npcSettings, EntityType entityType) {
        // Captured once; later changes to the settings' display name are not reflected here.
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        /*
            Mob Settings
        */
        this.mobSettings = npcSettings.getMobSettings();
        /*
            Hologram
        */
        this.hologram = npcSettings.getHologram();
        /*
            Constructor
         */
        constructor(this.location);
        /*
            Hologram
        */
        if (this.hologram != null) {
            // Reached only after constructor returns, so if building the entity throws, no
            // hologram is spawned.
            this.hologram.spawn();
        }
    }

    @Override
    public void constructor(Location location) {
        // getDefaultWatcher spawns at the location field, not at the parameter passed to this
        // method.
        this.npcEntity = getDefaultWatcher();
        // The handle gets the glowing setting again, after the temporary Bukkit entity already
        // received it through setGlowing.
        this.npcEntity.i(npcSettings.getGlowingSettings().isGlowing());

        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        this.destroyPacket = new PacketPlayOutEntityDestroy(new int[]{npcEntity.aj()});

        // Yaw in degrees is scaled to 256 steps per turn and cast to byte, which keeps the low
        // eight bits: 90 degrees gives 64, and 270 degrees gives 192, stored as -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((this.getLocation().getYaw() * 256.0F) / 360.0F));
    }

    /**
     * Spawns a temporary Bukkit entity at the current location so the Bukkit API can apply
     * type-specific options, removes it, and returns its server handle. The location must have a
     * world, and the final cast throws ClassCastException if the handle is not an EntityLiving.
     */
    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned; it throws if the configured
        // villager type does not name a constant after upper-casing.
        Villager.Type villagerType = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        // A real spawn in the world; the entity exists there until entity.remove() below.
        Entity entity = Objects.requireNonNull(location.getWorld()).spawnEntity(location, entityType);
        entity.setGlowing(npcSettings.getGlowingSettings().isGlowing());
        /*
            Settings
       */
        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();
        boolean baby = mobSettings.isBaby();
        boolean isAngry = mobSettings.isAngry();
        int slimeSize = mobSettings.getSlimeSize();

        if (entityType.equals(EntityType.VILLAGER)) {
            Villager v = (Villager) entity;
            v.setProfession(profession);
            if (baby) {
                v.setBaby();
            } else {
                v.setAdult();
            }
            // Non-null here, because villagerType was resolved above whenever the type is
            // VILLAGER.
            v.setVillagerType(villagerType);
        } else {
            /*
                Other Mobs
             */
            if (entityType.equals(EntityType.PIG)) {
                Pig pig = (Pig) entity;
                if (baby) {
                    pig.setBaby();
                } else {
                    pig.setAdult();
                }
            } else if (entityType.equals(EntityType.SHEEP)) {
                Sheep sheep = (Sheep) entity;
                // A null colour leaves the sheep's colour as spawned.
                if (dyeColor != null) {
                    sheep.setColor(dyeColor);
                }
                if (baby) {
                    sheep.setBaby();
                } else {
                    sheep.setAdult();
                }
            } else if (entityType.equals(EntityType.COW)) {
                Cow cow = (Cow) entity;
                if (baby) {
                    cow.setBaby();
                } else {
                    cow.setAdult();
                }
            } else if (entityType.equals(EntityType.MUSHROOM_COW)) {
                MushroomCow cow = (MushroomCow) entity;
                if (baby) {
                    cow.setBaby();
                } else {
                    cow.setAdult();
                }
            } else if (entityType.equals(EntityType.OCELOT)) {
                Ocelot ocelot = (Ocelot) entity;
                if (baby) {
                    ocelot.setBaby();
                } else {
                    ocelot.setAdult();
                }
            } else if (entityType.equals(EntityType.CHICKEN)) {
                Chicken chicken = (Chicken) entity;
                if (baby) {
                    chicken.setBaby();
                } else {
                    chicken.setAdult();
                }
            } else if (entityType.equals(EntityType.WOLF)) {
                Wolf wolf = (Wolf) entity;
                // Anger is applied to wolves whatever the baby setting.
                wolf.setAngry(isAngry);
                if (baby) {
                    wolf.setBaby();
                } else {
                    wolf.setAdult();
                }
            } else if (entityType.equals(EntityType.HORSE)) {
                Horse horse = (Horse) entity;
                if (baby) {
                    horse.setBaby();
                } else {
                    horse.setAdult();
                }
            } else if (entityType.equals(EntityType.RABBIT)) {
                Rabbit rabbit = (Rabbit) entity;
                if (baby) {
                    rabbit.setBaby();
                } else {
                    rabbit.setAdult();
                }
            }
        }
        /*
            Global
         */
        if (entityType.equals(EntityType.SLIME)) {
            Slime slime = (Slime) entity;
            slime.setSize(slimeSize);
        }
        /*
            Delete the copy
         */
        entity.remove();
        return (EntityLiving) ((CraftEntity) entity).getHandle();
    }

    /*
        ROTATE
     */
    @Override
    public void rotateHead(Player player) {
        // Built fresh from the current location. Index 0 is the look packet and index 1 the
        // head-rotation packet, and they are sent in that order to this player only.
        List<Packet<?>> packets = getRotationPackets();

        /*
            Send
         */
        this.sendPacket(player, packets.get(0));
        this.sendPacket(player, packets.get(1));
    }

    @Override
    public void teleportEntity(Location location) {
        // Must be assigned before getRotationPackets runs, because that method reads this field.
        this.location = location;
        this.npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Rebuilt after moving so later spawns use the new position and facing
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(npcEntity);
        List<Packet<?>> list = getRotationPackets();
        // Replaces the cached packet so later getRotationPacket callers get the new yaw.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) list.get(1);
        // Sends only to players in the world of the new location, as broadcastPacket compares
        // against getWorld.
        broadcastPacket(list.get(0));
        broadcastPacket(list.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void equip(ItemSlot itemSlot, ItemStack itemStack) {
        // Not written to the settings, so a later setEquipment call still uses the configured
        // items.
        broadcastPacket(this.getEquip(itemSlot, itemStack));
    }

    @Override
    public void setGlowing(boolean glowing) {
        // Sends nothing; a packet from getEntityMetadata built afterwards carries whatever state
        // the handle then holds.
        this.npcEntity.i(glowing);
    }

    @Override
    public NPCSettings getNpcSettings() {
        return npcSettings;
    }

    @Override
    public int getEntityID() {
        return this.npcEntity.aj();
    }

    @Override
    public UUID getUUID() {
        return this.npcEntity.cw();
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
        // Built new on each call, unlike the cached spawn, destroy and rotation packets.
        return new PacketPlayOutEntityMetadata(npcEntity.aj(), npcEntity.an().c());
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    /*
        EQUIPMENT
     */
    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        // Collects every non-air item from the inventory settings into one equipment packet,
        // queued for the given player. Returns an empty list when all six slots are air. Each
        // ItemStack must be non-null, or getType throws NullPointerException.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();

        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = npcSettings.getInventorySettings().getChest();
        ItemStack legs = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack offHand = npcSettings.getInventorySettings().getSecondHand();

        List<SnakePacketQueue> queue = Lists.newArrayList();

        // The slot order is helmet, chest, legs, boots, main hand, off hand.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(getPairedItems(ItemSlot.HELMET, helmet));
        }
        if (!chest.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(getPairedItems(ItemSlot.CHEST_PLATE, chest));
        }
        if (!legs.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(getPairedItems(ItemSlot.LEGGINGS, legs));
        }
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(getPairedItems(ItemSlot.BOOTS, boots));
        }
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(getPairedItems(ItemSlot.HAND, mainHand));
        }
        if (!offHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            items.add(getPairedItems(ItemSlot.OFF_HAND, offHand));
        }

        if (!items.isEmpty()) {
            queue.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(this.npcEntity.aj(), items), player, false, 0));
        }

        return queue;
    }

    /**
     * A single-slot packet for the given item; its result is broadcast by equip.
     */
    public Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack itemStack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();

        items.add(getPairedItems(itemSlot, itemStack));

        return new PacketPlayOutEntityEquipment(this.npcEntity.aj(), items);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot slot, ItemStack item) {
        return Pair.of(EnumItemSlot.a(slot.getName().toLowerCase()), CraftItemStack.asNMSCopy(item));
    }

    @Override
    public World getWorld() {
        // broadcastPacket calls equals on this, so it must be non-null whenever a packet is
        // broadcast.
        return this.getLocation().getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /*
        PACKETS
     */
    private List<Packet<?>> getRotationPackets() {
        // Yaw and pitch both map 360 degrees onto 256 steps; for example, a pitch of -45 gives
        // -32.
        Location loc = this.location.clone();
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.aj(), (byte) ((loc.getYaw() * 256.0F) / 360.0F), (byte) ((loc.getPitch() * 256.0F) / 360.0F), true);
        PacketPlayOutEntityHeadRotation rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((this.getLocation().getYaw() * 256.0F) / 360.0F));
        return Lists.newArrayList(lookPacket, rotationPacket);
    }

    /*
        HELPER
     */
    public void broadcastPacket(Packet<?> packet) {
        // Every online player is checked, and only those in the mob's current world receive the
        // packet.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (this.getWorld().equals(player.getWorld())) {
                this.sendPacket(player, packet);
            }
        }
    }

    /**
     * Casts to CraftPlayer and to Packet, so a player that is not a CraftPlayer or a non-packet
     * object throws ClassCastException.
     */
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().c.b((Packet<?>) packet);
    }

    @Override
    public void delete() {
        // Sends nothing to players; after this, the packet getters return null and methods that
        // read npcEntity throw NullPointerException.
        this.spawnPacket = null;
        this.destroyPacket = null;
        this.npcEntity = null;
        this.rotationPacket = null;

        if (hologram != null) {
            hologram.delete();
        }

        // Nulled after delete, so a second delete call skips the hologram.
        this.hologram = null;
        this.deleted = true;
    }
}
