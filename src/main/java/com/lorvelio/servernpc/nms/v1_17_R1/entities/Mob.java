/*
 * Builds a mob NPC that exists only as packets. A real Bukkit entity of the requested type is
 * spawned for a moment so the mob settings (profession, villager type, dye colour, age, anger,
 * slime size) can be applied, then removed. Its NMS handle is kept as the source of the entity id,
 * UUID, metadata and every packet. The constructor calls constructor(), which caches the spawn,
 * destroy and head-rotation packets that the getters hand out. teleportEntity and equip send to
 * every online player in the mob's world, rotateHead sends to one player, and setEquipment returns
 * a queue entry instead of sending. After delete() the handle and cached packets are null, so
 * methods that read npcEntity throw NullPointerException; isDeleted lets a caller check first.
 */
package com.lorvelio.servernpc.nms.v1_17_R1.entities;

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
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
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
     * Copied from the display name once at construction; later changes to the settings do not
     * reach it.
     */
    private final String name;
    private final EntityType entityType;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;
    /**
     * Replaced by teleportEntity; getWorld and broadcastPacket read the world from it.
     */
    private Location location;
    private SnakeHologram hologram;
    /**
     * Handle of an entity that was already removed from the world, so players see the mob only
     * through the packets built from it.
     */
    private EntityLiving npcEntity;
    /**
     * spawnPacket and rotationPacket are rebuilt on each teleport; destroyPacket keeps the id from
     * the last constructor() call.
     */
    private PacketPlayOutSpawnEntity spawnPacket;
    private PacketPlayOutEntityDestroy destroyPacket;
    private PacketPlayOutEntityHeadRotation rotationPacket;
    private boolean deleted;


    /**
     * Every field that getDefaultWatcher reads (location, entityType, mobSettings, npcSettings) is
     * assigned before constructor() runs. If that call throws, the hologram is never spawned.
     */
    public Mob(NPCSettings settings, EntityType entityType) {
        this.name = settings.getDisplayName();
        this.location = settings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = settings;
        this.mobSettings = settings.getMobSettings();
        this.hologram = settings.getHologram();
        constructor(this.location);
        if (this.hologram != null) this.hologram.spawn();
    }


    /**
     * Each call spawns and removes a fresh Bukkit entity, so the handle and entity id change.
     * Packets fetched earlier, including destroy packets, keep the old id.
     */
    @Override
    public void constructor(Location location) {
        this.npcEntity = getDefaultWatcher();
        // The glowing flag is also set on the NMS data watcher, so the spawn and metadata packets
        // carry it.
        this.npcEntity.setGlowingTag(this.npcSettings.getGlowingSettings().isGlowing());
        this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.npcEntity.getId());
        // The yaw in degrees is scaled to 1/256 turns, e.g. 90 -> 64. 270 -> 192, which the byte
        // cast wraps to -64, the same angle modulo 256.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) ((int) (this.getLocation().getYaw() * 256f / 360f)));
    }

    // Spawns a Bukkit entity to configure it, removes it again and keeps its NMS handle
    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned: a villager type name that
        // matches no constant throws an IllegalArgumentException and stops construction.
        Villager.Type villagerType = this.entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(this.mobSettings.getVillagerType().toUpperCase()) : null;
        // A location with no world throws NullPointerException here, before any entity is spawned.
        Entity entity = Objects.requireNonNull(this.location.getWorld()).spawnEntity(this.location, this.entityType);
        entity.setGlowing(this.npcSettings.getGlowingSettings().isGlowing());
        // Every setting is read whatever the type; only the matching branch below uses them.
        Villager.Profession profession = this.mobSettings.getProfession();
        DyeColor dyeColor = this.mobSettings.getDyeColor();
        boolean isBaby = this.mobSettings.isBaby();
        boolean isAngry = this.mobSettings.isAngry();
        int slimeSize = this.mobSettings.getSlimeSize();

        // One branch per supported type. Any other type, such as a zombie, keeps the spawned
        // defaults for age, colour and anger.
        if (this.entityType.equals(EntityType.VILLAGER)) {
            ((Villager) entity).setProfession(profession);
            if (isBaby) ((Villager) entity).setBaby();
            else ((Villager) entity).setAdult();
            ((Villager) entity).setVillagerType(villagerType);
        } else if (this.entityType.equals(EntityType.PIG)) {
            if (isBaby) ((Pig) entity).setBaby();
            else ((Pig) entity).setAdult();
        } else if (this.entityType.equals(EntityType.SHEEP)) {
            // A null colour leaves the sheep with whatever colour it spawned with.
            if (dyeColor != null) ((Sheep) entity).setColor(dyeColor);
            if (isBaby) ((Sheep) entity).setBaby();
            else ((Sheep) entity).setAdult();
        } else if (this.entityType.equals(EntityType.COW)) {
            if (isBaby) ((Cow) entity).setBaby();
            else ((Cow) entity).setAdult();
        } else if (this.entityType.equals(EntityType.MUSHROOM_COW)) {
            if (isBaby) ((MushroomCow) entity).setBaby();
            else ((MushroomCow) entity).setAdult();
        } else if (this.entityType.equals(EntityType.OCELOT)) {
            if (isBaby) ((Ocelot) entity).setBaby();
            else ((Ocelot) entity).setAdult();
        } else if (this.entityType.equals(EntityType.CHICKEN)) {
            if (isBaby) ((Chicken) entity).setBaby();
            else ((Chicken) entity).setAdult();
        } else if (this.entityType.equals(EntityType.WOLF)) {
            ((Wolf) entity).setAngry(isAngry);
            // Anger is applied before the age, and both come from the same settings read above.
            if (isBaby) ((Wolf) entity).setBaby();
            else ((Wolf) entity).setAdult();
        } else if (this.entityType.equals(EntityType.HORSE)) {
            if (isBaby) ((Horse) entity).setBaby();
            else ((Horse) entity).setAdult();
        } else if (this.entityType.equals(EntityType.RABBIT)) {
            if (isBaby) ((Rabbit) entity).setBaby();
            else ((Rabbit) entity).setAdult();
        }

        // Checked apart from the chain above, because a slime has no age branch.
        if (this.entityType.equals(EntityType.SLIME)) {
            ((Slime) entity).setSize(slimeSize);
        }

        // Removing the Bukkit entity takes it out of the world. The NMS object and its data
        // watcher keep the values set above, which the spawn and metadata packets then read.
        entity.remove();

        // Any entity type whose handle is not an EntityLiving fails here with ClassCastException.
        return (EntityLiving) (((CraftEntity) entity).getHandle());
    }

    @Override
    public void rotateHead(Player player) {
        // Index 0 is the body look packet and index 1 is the head rotation, both built from the
        // current location.
        final List<Packet<?>> rotationPackets = this.getRotationPackets();
        sendPacket(player, rotationPackets.get(0));
        sendPacket(player, rotationPackets.get(1));
    }

    @Override
    public void teleportEntity(Location location) {
        // The spawn and head rotation packets are rebuilt after the move so players who start
        // viewing later see the mob at the new spot and facing. Only players in the mob's current
        // world receive the move.
        this.location = location;
        // The handle is moved first, so the teleport packet and the rebuilt spawn packet read the
        // new coordinates.
        this.npcEntity.setPositionRotation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
        final PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);
        final List<Packet<?>> rotationPackets = this.getRotationPackets();
        // The cached head rotation is swapped for the one just built from the new yaw.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
        broadcastPacket(rotationPackets.get(0));
        broadcastPacket(rotationPackets.get(1));
        broadcastPacket(teleport);
    }

    @Override
    public void equip(ItemSlot itemSlot, ItemStack itemStack) {
        // Only sends the packet; the inventory settings are not changed, so setEquipment still
        // sends the configured items to players seen later.
        broadcastPacket(getEquip(itemSlot, itemStack));
    }

    @Override
    public void setGlowing(boolean value) {
        // Only the data watcher changes and no packet is sent. Players see it through a later
        // metadata or spawn packet.
        this.npcEntity.setGlowingTag(value);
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
        return this.npcEntity.getUniqueID();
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
        // Built fresh on each call. The true flag packs every data watcher entry, including
        // glowing and the values set in getDefaultWatcher.
        return new PacketPlayOutEntityMetadata(this.npcEntity.getId(), this.npcEntity.getDataWatcher(), true);
    }

    @Override
    public Object getRotationPacket() {
        return rotationPacket;
    }

    /**
     * Collects every slot whose item is not air into a single equipment packet for this player.
     * For example, a helmet and a main-hand item give one packet with two pairs. If all six are
     * air, the list is empty. A null item throws NullPointerException.
     */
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

        // No packet is queued for an NPC with nothing equipped.
        if (!pairs.isEmpty())
            queue.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(this.npcEntity.getId(), pairs), player, false, 0));

        return queue;
    }

    /**
     * Unlike setEquipment, air is not filtered here, so passing air sends an empty slot.
     */
    public Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack item) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairs = Lists.newArrayList();
        pairs.add(getPairedItems(itemSlot, item));
        return new PacketPlayOutEntityEquipment(this.npcEntity.getId(), pairs);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot itemSlot, ItemStack item) {
        // The slot's lower-cased name must match an NMS slot name. asNMSCopy copies the item, so
        // later edits to the Bukkit stack do not reach the packet.
        return Pair.of(EnumItemSlot.fromName(itemSlot.getName().toLowerCase()), CraftItemStack.asNMSCopy(item));
    }

    @Override
    public World getWorld() {
        return this.getLocation().getWorld();
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }


    /**
     * Both angles use the same 1/256-turn scaling, e.g. pitch 45 -> 32. The look packet sets
     * onGround to true. Callers rely on the order: look first, head rotation second.
     */
    private List<Packet<?>> getRotationPackets() {
        final Location loc = this.location.clone();
        final PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.getId(),
                (byte) ((int) (loc.getYaw() * 256.0f / 360.0f)), (byte) ((int) (loc.getPitch() * 256.0f / 360.0f)), true);

        final PacketPlayOutEntityHeadRotation rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) ((int) (this.getLocation().getYaw() * 256.0f / 360.0f)));

        return Lists.newArrayList(lookPacket, rotationPacket);
    }

    /**
     * Players in other worlds are skipped. Each online player is checked on every call.
     */
    public void broadcastPacket(Packet<?> packet) {
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (this.getWorld().equals(player.getWorld())) sendPacket(player, packet);
        });
    }

    /**
     * The player must be a CraftPlayer and the packet an NMS Packet, or the casts throw
     * ClassCastException.
     */
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.sendPacket((Packet<?>) packet);
    }

    @Override
    public void delete() {
        this.spawnPacket = null;
        this.destroyPacket = null;
        this.npcEntity = null;
        this.rotationPacket = null;
        if (this.hologram != null) this.hologram.delete();
        this.hologram = null;
        this.deleted = true;
    }
}
