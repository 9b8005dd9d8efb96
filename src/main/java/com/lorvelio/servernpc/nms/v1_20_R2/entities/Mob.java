/*
 * Shows a mob-shaped NPC to players through packets, using the entity handle of a briefly spawned
 * Bukkit entity. The constructor reads the settings, builds the handle and its cached spawn,
 * destroy and head rotation packets, and spawns the hologram if one is set. The getters hand out
 * those cached packets as plain Objects, while teleportEntity, equip and broadcastPacket send
 * directly to every online player in the NPC's world. delete drops the handle and packets and
 * marks the NPC deleted, after which the methods that use the handle throw NullPointerException.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.entities;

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
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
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

public class Mob implements IMob {

    /**
     * Copied from the display name once at construction, so later changes to the settings don't
     * reach getName.
     */
    private final String name;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;
    private final EntityType entityType;
    /**
     * Reassigned only by teleportEntity; the world of this location decides which players
     * broadcastPacket reaches.
     */
    private Location location;
    private SnakeHologram hologram;

    private EntityLiving npcEntity;

    private PacketPlayOutSpawnEntity spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    /**
     * Built in the constructor and replaced in teleportEntity by the head rotation packet from
     * getRotationPackets.
     */
    private PacketPlayOutEntityHeadRotation rotationPacket;

    /**
     * Set only by delete and never cleared.
     */
    private boolean deleted;

    /**
     * The location must be assigned before constructor runs, because getDefaultWatcher spawns at
     * this.location and the rotation packet reads getLocation.
     */
    public Mob(NPCSettings npcSettings, EntityType entityType) {
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        this.mobSettings = npcSettings.getMobSettings();
        this.hologram = npcSettings.getHologram();
        constructor(location);
        if (hologram != null)
            hologram.spawn();
    }

    @Override
    public void constructor(org.bukkit.Location location) {
        this.npcEntity = getDefaultWatcher();
        this.npcEntity.i(npcSettings.getGlowingSettings().isGlowing());
        this.spawnPacket = new PacketPlayOutSpawnEntity(npcEntity);
        // The destroy packet is built only here; teleportEntity rebuilds the spawn and rotation
        // packets but not this one.
        this.destroyPacket = new PacketPlayOutEntityDestroy(new int[]{this.npcEntity.ah()});
        // Yaw in degrees is scaled to 256 steps per turn and cut to a byte: 90 gives 64, -90 gives
        // -64, and 180 gives 128, which wraps to -128.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (int) (getLocation().getYaw() * 256.0F / 360.0F));
    }

    /**
     * Spawns a real Bukkit entity of the NPC's type at this.location, applies the mob settings to
     * it, removes it from the world, and returns its handle for packet use. The final cast throws
     * ClassCastException if the type doesn't yield a living entity.
     */
    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned; valueOf throws if the
        // configured villager type names no constant.
        Villager.Type type = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        org.bukkit.entity.Entity entity = Objects.requireNonNull(location.getWorld()).spawnEntity(location, entityType);
        entity.setGlowing(npcSettings.getGlowingSettings().isGlowing());

        // Every setting is read for every type, but each one takes effect only in the branches
        // below that use it; types not listed keep their spawn defaults apart from glowing.
        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();
        boolean baby = mobSettings.isBaby();
        boolean angry = mobSettings.isAngry();
        int slimeSize = mobSettings.getSlimeSize();

        if (entityType.equals(EntityType.VILLAGER)) {
            ((Villager) entity).setProfession(profession);
            if (baby)
                ((Villager) entity).setBaby();
            else
                ((Villager) entity).setAdult();
            ((Villager) entity).setVillagerType(type);
        } else if (entityType.equals(EntityType.PIG)) {
            if (baby)
                ((Pig) (entity)).setBaby();
            else
                ((Pig) (entity)).setAdult();
        } else if (entityType.equals(EntityType.SHEEP)) {
            // A null dye color leaves the sheep's spawned color in place.
            if (dyeColor != null) {
                ((Sheep) (entity)).setColor(dyeColor);
            }

            if (baby)
                ((Sheep) (entity)).setBaby();
            else
                ((Sheep) (entity)).setAdult();
        } else if (entityType.equals(EntityType.COW)) {
            if (baby)
                ((Cow) (entity)).setBaby();
            else
                ((Cow) (entity)).setAdult();
        } else if (entityType.equals(EntityType.MUSHROOM_COW)) {
            if (baby)
                ((MushroomCow) (entity)).setBaby();
            else
                ((MushroomCow) (entity)).setAdult();
        } else if (entityType.equals(EntityType.OCELOT)) {
            if (baby)
                ((Ocelot) entity).setBaby();
            else
                ((Ocelot) entity).setAdult();
        } else if (entityType.equals(EntityType.CHICKEN)) {
            if (baby)
                ((Chicken) entity).setBaby();
            else
                ((Chicken) entity).setAdult();
        } else if (entityType.equals(EntityType.WOLF)) {
            ((Wolf) entity).setAngry(angry);
            if (baby)
                ((Wolf) entity).setBaby();
            else
                ((Wolf) entity).setAdult();
        } else if (entityType.equals(EntityType.HORSE)) {
            if (baby)
                ((Horse) entity).setBaby();
            else
                ((Horse) entity).setAdult();
        } else if (entityType.equals(EntityType.RABBIT)) {
            if (baby)
                ((Rabbit) entity).setBaby();
            else
                ((Rabbit) entity).setAdult();
        }

        // Checked apart from the else-if chain above, though no type in that chain is a slime.
        if (entityType.equals(EntityType.SLIME)) {
            ((Slime) entity).setSize(slimeSize);
        }

        // Removed only after every setting has been applied; the handle is still returned and used
        // to build the packets.
        entity.remove();
        return (EntityLiving) ((CraftEntity) entity).getHandle();
    }

    @Override
    public void rotateHead(Player player) {
        // Index 0 is the look packet and index 1 the head rotation packet, and they go to this
        // player only, in that order.
        List<Packet<?>> rotationPackets = getRotationPackets();
        sendPacket(player, rotationPackets.get(0));
        sendPacket(player, rotationPackets.get(1));
    }

    @Override
    public void teleportEntity(org.bukkit.Location location) {
        this.location = location;
        // Runs before any packet is built, so the spawn and teleport packets below are made from
        // the entity after this call.
        this.npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // The spawn and head rotation packets are rebuilt at the new place so players who render
        // the NPC later get fresh ones.
        this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
        PacketPlayOutEntityTeleport teleportPacket = new PacketPlayOutEntityTeleport(this.npcEntity);
        List<Packet<?>> rotationPackets = getRotationPackets();
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        // Look and head rotation go out before the teleport packet, and each reaches the players
        // in the world of the new location.
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(teleportPacket);
    }

    @Override
    public void equip(ItemSlot slot, ItemStack stack) {
        // Sends a one-slot equipment packet to every player in the NPC's world. The inventory
        // settings stay unchanged, so a later setEquipment still sends the configured items.
        broadcastPacket(getEquip(slot, stack));
    }

    @Override
    public void setGlowing(boolean activated) {
        this.npcEntity.i(activated);
    }

    @Override
    public NPCSettings getNpcSettings() {
        return npcSettings;
    }

    @Override
    public int getEntityID() {
        return this.npcEntity.ah();
    }

    @Override
    public UUID getUUID() {
        return this.npcEntity.cv();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getSpawnPacket() {
        return this.spawnPacket;
    }

    @Override
    public Object getDestroyPacket() {
        return this.destroyPacket;
    }

    @Override
    public Object getEntityMetadata() {
        // Unlike the spawn packet, metadata is built fresh on each call.
        return new PacketPlayOutEntityMetadata(this.npcEntity.ah(), this.npcEntity.al().c());
    }

    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {
        // Every configured stack must be non-null, since getType is called on each one. Air stacks
        // are skipped, and the rest go into one equipment packet in the order helmet, chest plate,
        // leggings, boots, main hand, off hand. When all six are air the returned list is empty;
        // otherwise it holds one queue for this player.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        ItemStack helmet = npcSettings.getInventorySettings().getHelmet();
        ItemStack chest = npcSettings.getInventorySettings().getChest();
        ItemStack legs = npcSettings.getInventorySettings().getLegs();
        ItemStack boots = npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = npcSettings.getInventorySettings().getMainHand();
        ItemStack secondHand = npcSettings.getInventorySettings().getSecondHand();
        List<SnakePacketQueue> queues = Lists.newArrayList();
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial()))
            items.add(getPairedItems(ItemSlot.HELMET, helmet));
        if (!chest.getType().equals(XMaterial.AIR.parseMaterial()))
            items.add(getPairedItems(ItemSlot.CHEST_PLATE, chest));
        if (!legs.getType().equals(XMaterial.AIR.parseMaterial()))
            items.add(getPairedItems(ItemSlot.LEGGINGS, legs));
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial()))
            items.add(getPairedItems(ItemSlot.BOOTS, boots));
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial()))
            items.add(getPairedItems(ItemSlot.HAND, mainHand));
        if (!secondHand.getType().equals(XMaterial.AIR.parseMaterial()))
            items.add(getPairedItems(ItemSlot.OFF_HAND, secondHand));
        if (!items.isEmpty())
            queues.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(this.npcEntity.ah(), items), player,
                    false, 0));
        return queues;
    }

    public Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack stack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        items.add(getPairedItems(slot, stack));
        // The unchecked cast only narrows the generic type of the packet.
        return (Packet<PacketListenerPlayOut>) new PacketPlayOutEntityEquipment(this.npcEntity.ah(), items);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot slot, ItemStack stack) {
        // The ItemSlot name is lowercased before the lookup, so HELMET is passed as helmet.
        return Pair.of(EnumItemSlot.a(slot.getName().toLowerCase()), CraftItemStack.asNMSCopy(stack));
    }

    @Override
    public World getWorld() {
        return getLocation().getWorld();
    }

    @Override
    public org.bukkit.Location getLocation() {
        return this.location;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    private List<Packet<?>> getRotationPackets() {
        // Pitch and yaw for the look packet come from this clone, while the head rotation below
        // reads getLocation directly, which holds the same values.
        Location location = this.location.clone();
        PacketPlayOutEntity.PacketPlayOutEntityLook entityLookPacket;
        PacketPlayOutEntityHeadRotation headRotationPacket;

        // Pitch gets the same 256/360 scale as yaw.
        entityLookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.ah(),
                (byte) (int) (location.getYaw() * 256.0F / 360.0F),
                (byte) (int) (location.getPitch() * 256.0F / 360.0F), true);
        headRotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity,
                (byte) (int) (getLocation().getYaw() * 256.0F / 360.0F));

        return Lists.newArrayList(new Packet<?>[]{entityLookPacket, headRotationPacket});
    }

    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players in other worlds are skipped; getWorld reads the world of the current
            // location.
            if (!this.getWorld().equals(player.getWorld()))
                continue;

            sendPacket(player, packet);
        }
    }

    public void sendPacket(Player player, Object packet) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        // The packet must be a game Packet and the player a CraftPlayer, or a ClassCastException
        // is thrown.
        craftPlayer.getHandle().c.b((Packet<?>) packet);
    }

    @Override
    public void delete() {
        // From here on, getEntityID, getUUID, getEntityMetadata and the packet-building methods
        // throw NullPointerException, and the cached packet getters return null.
        this.spawnPacket = null;
        this.destroyPacket = null;
        this.npcEntity = null;
        this.rotationPacket = null;

        // The hologram is deleted only if one was set, and then the field is dropped.
        if (hologram != null)
            hologram.delete();
        this.hologram = null;
        this.deleted = true;
    }
}
