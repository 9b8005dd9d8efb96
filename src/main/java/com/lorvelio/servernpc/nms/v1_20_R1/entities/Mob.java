/*
 * Builds a living mob from NPC settings and shows it to players purely through packets. The
 * constructor copies the display name, location, mob settings and hologram. constructor(Location)
 * then briefly spawns a real Bukkit entity to style it, removes it, keeps its server handle, and
 * caches spawn, destroy and head-rotation packets built from that handle. Callers fetch the cached
 * packets through the getters, while teleportEntity and equip push new packets to every online
 * player in the mob's world. delete clears the cached packets, the entity and the hologram, after
 * which the packet getters return null and isDeleted reports true.
 */
package com.lorvelio.servernpc.nms.v1_20_R1.entities;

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
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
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
     * Captured once from the settings' display name when the mob is built.
     */
    private final String name;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;


    private final EntityType entityType;

    /**
     * Replaced by teleportEntity; getRotationPackets, getWorld and the yaw used for the head
     * rotation packets all read this field.
     */
    private Location location;

    private SnakeHologram hologram;

    private EntityLiving npcEntity;

    /**
     * Rebuilt by teleportEntity so players who render the mob afterwards spawn it at the new
     * position.
     */
    private PacketPlayOutSpawnEntity spawnPacket;

    private PacketPlayOutEntityDestroy destroyPacket;

    private PacketPlayOutEntityHeadRotation rotationPacket;

    /**
     * Set only by delete; nothing here clears it again.
     */
    private boolean deleted;

    public Mob(NPCSettings npcSettings, EntityType entityType) {
        this.name = npcSettings.getDisplayName();
        this.location = npcSettings.getLocation().toLocation();
        this.entityType = entityType;
        this.npcSettings = npcSettings;
        this.mobSettings = npcSettings.getMobSettings();
        this.hologram = npcSettings.getHologram();
        // Runs after every field it reads is assigned, since getDefaultWatcher uses entityType,
        // location, mobSettings and npcSettings.
        constructor(this.location);
        if (this.hologram != null) {
            // The hologram is spawned only after the entity exists, and only when the settings
            // provide one.
            this.hologram.spawn();
        }
    }

    /**
     * Packets are built once here and reused. The destroy packet keeps the id from this moment,
     * and teleportEntity rebuilds the spawn and head rotation packets.
     */
    public void constructor(Location location) {
        this.npcEntity = this.getDefaultWatcher();
        this.npcEntity.i(this.npcSettings.getGlowingSettings().isGlowing());
        this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
        this.destroyPacket = new PacketPlayOutEntityDestroy(new int[]{this.npcEntity.af()});
        // Yaw is mapped to 256 steps per full turn, taken from the location field rather than the
        // parameter: 90 degrees gives 64, and 180 gives 128, which the byte cast stores as -128.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, ((byte)(int)(this.getLocation().getYaw() * 256.0F / 360.0F)));
    }

    /**
     * A real entity is spawned so the type-specific Bukkit setters can be used; the returned
     * handle is the same object those setters changed.
     */
    private EntityLiving getDefaultWatcher() {
        // Only a villager reads its type, before any entity is spawned. A villager type name that
        // matches no constant throws IllegalArgumentException.
        Villager.Type type = entityType.equals(EntityType.VILLAGER) ? Villager.Type.valueOf(mobSettings.getVillagerType().toUpperCase()) : null;
        // Throws NullPointerException when the location has no world.
        Entity entity = Objects.requireNonNull(this.location.getWorld()).spawnEntity(location, this.entityType);
        entity.setGlowing(this.npcSettings.getGlowingSettings().isGlowing());
        Villager.Profession profession = mobSettings.getProfession();
        DyeColor dyeColor = mobSettings.getDyeColor();
        boolean baby = mobSettings.isBaby();
        boolean angry = mobSettings.isAngry();
        // All properties are read for every type, but each is applied only in the branches below
        // that use it.
        int slimeSize = mobSettings.getSlimeSize();
        // At most one branch runs per type; a type not listed gets only the glowing flag set
        // above.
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
            // A null dye color leaves the sheep's default color.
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
        } else if (entityType.equals(EntityType.MUSHROOM_COW)) {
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
        // Checked separately from the chain above, so the slime size is applied whatever branch
        // ran.
        if (entityType.equals(EntityType.SLIME)) {
            ((Slime) entity).setSize(slimeSize);
        }
        // The entity lives in the world only for the span of this call; its handle is still
        // returned and used for packets.
        entity.remove();
        // An entityType whose handle is not an EntityLiving throws ClassCastException here.
        return (EntityLiving) ((CraftEntity) entity).getHandle();
    }

    /**
     * Sends the look packet and then the head rotation, both built from the current location.
     */
    public void rotateHead(Player player) {
        final List<Packet<?>> packets = this.getRotationPackets();
        sendPacket(player, packets.get(0));
        sendPacket(player, packets.get(1));
    }

    /**
     * The spawn and head rotation packets are rebuilt, so players who render the mob later see it
     * at the new place and facing.
     * Players already viewing it get the rotation packets first and then the teleport.
     */
    public void teleportEntity(Location location) {
        this.location = location;
        // The new coordinates and rotation go into the handle first, because the spawn and
        // teleport packets built next read them from it.
        this.npcEntity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
        final PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(this.npcEntity);

        final List<Packet<?>> packets = this.getRotationPackets();
        // The freshly built head rotation replaces the cached one, so getRotationPacket matches
        // the new facing.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) packets.get(1);
        broadcastPacket(packets.get(0));
        broadcastPacket(packets.get(1));
        broadcastPacket(teleport);
    }

    public void equip(ItemSlot itemSlot, ItemStack itemStack) {
        // The item is only broadcast, not stored in the settings, so a later setEquipment sends
        // the settings items again.
        broadcastPacket(this.getEquip(itemSlot, itemStack));
    }

    public void setGlowing(boolean glowing) {
        // Only the handle changes; viewers see it once a metadata packet from getEntityMetadata is
        // sent to them.
        this.npcEntity.i(glowing);
    }

    public NPCSettings getNpcSettings() {
        return npcSettings;
    }

    public int getEntityID() {
        return this.npcEntity.af();
    }

    public UUID getUUID() {
        return this.npcEntity.ct();
    }

    public String getName() {
        return this.name;
    }

    public Object getSpawnPacket() {
        return this.spawnPacket;
    }

    public Object getDestroyPacket() {
        return this.destroyPacket;
    }

    public Object getEntityMetadata() {
        // Built fresh on each call, unlike the cached packets, so it carries the handle's state at
        // the time of the call.
        return new PacketPlayOutEntityMetadata(this.npcEntity.af(), this.npcEntity.aj().c());
    }

    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    /**
     * Gathers every slot from the inventory settings into one equipment packet for this player, so
     * the result holds one queue or, when every slot is air, none.
     */
    public List<SnakePacketQueue> setEquipment(Player player) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();

        ItemStack helmet = this.npcSettings.getInventorySettings().getHelmet();
        ItemStack chestPlate = this.npcSettings.getInventorySettings().getChest();
        ItemStack leggings = this.npcSettings.getInventorySettings().getLegs();
        ItemStack boots = this.npcSettings.getInventorySettings().getBoots();
        ItemStack mainHand = this.npcSettings.getInventorySettings().getMainHand();
        ItemStack secondHand = this.npcSettings.getInventorySettings().getSecondHand();

        List<SnakePacketQueue> queues = Lists.newArrayList();
        // Air slots are skipped so only real items are put into the packet.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipmentList.add(getPairedItems(ItemSlot.HELMET, helmet));
        }
        if (!chestPlate.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipmentList.add(getPairedItems(ItemSlot.CHEST_PLATE, chestPlate));
        }
        if (!leggings.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipmentList.add(getPairedItems(ItemSlot.LEGGINGS, leggings));
        }
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipmentList.add(getPairedItems(ItemSlot.BOOTS, boots));
        }
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipmentList.add(getPairedItems(ItemSlot.HAND, mainHand));
        }
        if (!secondHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            equipmentList.add(getPairedItems(ItemSlot.OFF_HAND, secondHand));
        }
        if (!equipmentList.isEmpty()) {
            queues.add(new SnakePacketQueue(new PacketPlayOutEntityEquipment(this.npcEntity.af(), equipmentList), player, false, 0));
        }
        return queues;
    }

    public Packet<PacketListenerPlayOut> getEquip(ItemSlot itemSlot, ItemStack itemStack) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();
        equipmentList.add(getPairedItems(itemSlot, itemStack));
        return new PacketPlayOutEntityEquipment(this.npcEntity.af(), equipmentList);
    }

    private Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot itemSlot, ItemStack itemStack) {
        // The slot name is lowercased before lookup, and asNMSCopy gives the packet its own copy
        // of the Bukkit stack.
        return Pair.of(EnumItemSlot.a(itemSlot.getName().toLowerCase()), CraftItemStack.asNMSCopy(itemStack));
    }

    public World getWorld() {
        return this.getLocation().getWorld();
    }

    public Location getLocation() {
        return this.location;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Callers rely on the order: index 0 is the look packet, index 1 the head rotation.
     */
    private List<Packet<?>> getRotationPackets() {
        Location location = this.location.clone();
        // Yaw and pitch use the same 256-step scale, so a pitch of 45 degrees gives 32; the head
        // rotation below uses yaw only.
        final PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.af(), (byte) (location.getYaw() * 256 / 360), (byte) (location.getPitch() * 256 / 360), true);
        final PacketPlayOutEntityHeadRotation headRotation = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte)(int)(this.getLocation().getYaw() * 256.0F / 360.0F));
        return Lists.newArrayList(look, headRotation);
    }

    public void broadcastPacket(Packet<?> packet) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players in another world than the mob are skipped.
            if (!this.getWorld().equals(player.getWorld())) continue;
            sendPacket(player, packet);
        }
    }

    /**
     * Anything other than a Packet makes the cast throw ClassCastException; the Object-typed
     * getters return packets suitable for this.
     */
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().c.a((Packet<?>) packet);
    }

    public void delete() {
        // Once these fields are nulled, the packet getters return null and any later call that
        // uses npcEntity throws NullPointerException.
        this.spawnPacket = null;
        this.destroyPacket = null;
        this.npcEntity = null;
        this.rotationPacket = null;
        // The hologram is deleted only if one exists, then dropped so it is not deleted twice.
        if (this.hologram != null) {
            this.hologram.delete();
        }
        this.hologram = null;
        this.deleted = true;
    }
}
