/*
 * Builds a mob NPC from NPCSettings and shows it to players through packets rather than as a live
 * world entity. The constructor copies the settings, then calls constructor(), which obtains an
 * entity handle from a short-lived Bukkit spawn and caches the spawn, destroy and head-rotation
 * packets built from it. teleportEntity moves that handle, rebuilds the cached spawn and rotation
 * packets and broadcasts the move to players in the NPC's world. setEquipment turns the inventory
 * settings into queued equipment packets for one player. delete clears the cached entity and
 * packets, so methods that read the entity must not run after it.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.servernpc.utils.XSeries.XMaterial;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.val;

import net.minecraft.server.v1_8_R3.EntityLiving;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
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

@Data
public class Mob implements IMob {

    private final String name;
    private final NPCSettings npcSettings;
    private final MobSettings mobSettings;
    private final EntityType entityType;
    private Location location;
    private SnakeHologram hologram;
    private EntityLiving npcEntity;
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
        // Runs after all fields are assigned, because getDefaultWatcher reads location, entityType
        // and mobSettings.
        this.constructor(this.location);

        // The hologram is spawned only after the entity and packets exist.
        if (this.hologram != null) this.hologram.spawn();
    }

    @Override
    public void constructor(Location location) {
        this.npcEntity = this.getDefaultWatcher();
        this.spawnPacket = new PacketPlayOutSpawnEntityLiving(this.npcEntity);
        this.destroyPacket = new PacketPlayOutEntityDestroy(this.npcEntity.getId());
        // Yaw is scaled to 256 steps per turn, so a yaw of 90 becomes 64, and a yaw of 270 gives
        // 192, which wraps to the byte -64.
        this.rotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (int) (this.getLocation().getYaw() * 256.0F / 360.0F));
    }

    /**
     * Spawns a temporary Bukkit entity to apply the mob settings, removes it again
     * and returns its NMS handle for packet use.
     */
    private EntityLiving getDefaultWatcher() {

        // Throws NullPointerException if the stored location has no world.
        Entity entity = this.location.getWorld().spawnEntity(this.location, this.entityType);
        Villager.Profession profession = this.mobSettings.getProfession();
        DyeColor dyeColor = this.mobSettings.getDyeColor();
        boolean isBaby = this.mobSettings.isBaby();
        boolean angry = this.mobSettings.isAngry();
        int slimeSize = this.mobSettings.getSlimeSize();

        // Only the types listed in this chain apply the baby, profession, colour and anger
        // settings, and any other type ignores them.
        if (this.entityType.equals(EntityType.VILLAGER)) {
            ((Villager) entity).setProfession(profession);
            if (isBaby) {
                ((Villager) entity).setBaby();
            } else {
                ((Villager) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.PIG)) {
            if (isBaby) {
                ((Pig) entity).setBaby();
            } else {
                ((Pig) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.SHEEP)) {
            // A null colour leaves the sheep's default colour in place.
            if (dyeColor != null) {
                ((Sheep) entity).setColor(dyeColor);
            }
            if (isBaby) {
                ((Sheep) entity).setBaby();
            } else {
                ((Sheep) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.COW)) {
            if (isBaby) {
                ((Cow) entity).setBaby();
            } else {
                ((Cow) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.MUSHROOM_COW)) {
            if (isBaby) {
                ((MushroomCow) entity).setBaby();
            } else {
                ((MushroomCow) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.OCELOT)) {
            if (isBaby) {
                ((Ocelot) entity).setBaby();
            } else {
                ((Ocelot) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.CHICKEN)) {
            if (isBaby) {
                ((Chicken) entity).setBaby();
            } else {
                ((Chicken) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.WOLF)) {
            ((Wolf) entity).setAngry(angry);
            if (isBaby) {
                ((Wolf) entity).setBaby();
            } else {
                ((Wolf) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.HORSE)) {
            if (isBaby) {
                ((Horse) entity).setBaby();
            } else {
                ((Horse) entity).setAdult();
            }
        } else if (this.entityType.equals(EntityType.RABBIT)) {
            if (isBaby) {
                ((Rabbit) entity).setBaby();
            } else {
                ((Rabbit) entity).setAdult();
            }
        }

        // Slime is checked on its own because it matches none of the branches above.
        if (this.entityType.equals(EntityType.SLIME)) {
            ((Slime) entity).setSize(slimeSize);
        }

        entity.remove();

        // The handle is still returned after removal, and later packets read its id and data
        // watcher; a non-living entity type would throw ClassCastException here.
        return (EntityLiving) ((CraftEntity) entity).getHandle();
    }

    @Override
    public void rotateHead(Player toPlayer) {
        List<Packet<?>> rotationPacket = this.getRotationPackets();
        // Index 0 is the look packet and index 1 the head rotation, matching the order
        // getRotationPackets builds.
        this.sendPacket(toPlayer, rotationPacket.get(0));
        this.sendPacket(toPlayer, rotationPacket.get(1));
    }

    @Override
    public void teleportEntity(Location location) {
        // Replaces the stored location with the caller's object, so getWorld and later rotation
        // packets read the new place.
        this.location = location;
        this.npcEntity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // The spawn and head rotation packets are rebuilt at the new place so players who render
        // later get fresh ones.
        this.spawnPacket = new PacketPlayOutSpawnEntityLiving(this.npcEntity);

        PacketPlayOutEntityTeleport teleportPacket = new PacketPlayOutEntityTeleport(this.npcEntity);

        List<Packet<?>> rotationPacket = this.getRotationPackets();
        // Cached so getRotationPacket returns a head rotation for the new yaw; the destroy packet
        // stays valid because the entity id is unchanged.
        this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPacket.get(1);
        this.broadcastPacket(rotationPacket.get(0));
        this.broadcastPacket(rotationPacket.get(1));
        // Sent only to players in the world of the new location, because broadcastPacket compares
        // against the updated field.
        this.broadcastPacket(teleportPacket);
    }

    @Override
    public void equip(ItemSlot equipSlot, org.bukkit.inventory.ItemStack item) {
        // Broadcast once and not stored, so players who render later get equipment only from the
        // settings read by setEquipment.
        this.broadcastPacket(this.getEquip(equipSlot, item));
    }

    @Override
    public void setGlowing(boolean glowing) {
    }

    @Override
    public int getEntityID() {
        return this.npcEntity.getId();
    }

    @Override
    public UUID getUUID() {
        return this.npcEntity.getUniqueID();
    }

    @Override
    public Object getEntityMetadata() {
        // Built fresh on each call, so it reflects the data watcher's state at that moment.
        return new PacketPlayOutEntityMetadata(this.npcEntity.getId(), this.npcEntity.getDataWatcher(), true);
    }

    @Override
    public Object getRotationPacket() {
        return this.rotationPacket;
    }

    @Override
    public List<SnakePacketQueue> setEquipment(Player player) {

        // Each slot item must be non-null, or the getType checks below throw NullPointerException.
        val helmet = npcSettings.getInventorySettings().getHelmet();
        val chest = npcSettings.getInventorySettings().getChest();
        val legs = npcSettings.getInventorySettings().getLegs();
        val boots = npcSettings.getInventorySettings().getBoots();
        val mainHand = npcSettings.getInventorySettings().getMainHand();

        List<SnakePacketQueue> list = Lists.newArrayList();

        // Air slots are skipped, so an NPC with no items returns an empty list.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(new SnakePacketQueue(this.getEquip(ItemSlot.HELMET, helmet), player, false, 0));
        }
        if (!chest.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(new SnakePacketQueue(this.getEquip(ItemSlot.CHEST_PLATE, chest), player, false, 0));
        }
        if (!legs.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(new SnakePacketQueue(this.getEquip(ItemSlot.LEGGINGS, legs), player, false, 0));
        }
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(new SnakePacketQueue(this.getEquip(ItemSlot.BOOTS, boots), player, false, 0));
        }
        if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial())) {
            list.add(new SnakePacketQueue(this.getEquip(ItemSlot.HAND, mainHand), player, false, 0));
        }

        return list;
    }

    @SneakyThrows
    public Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack item) {
        // asNMSCopy copies the item, so later changes to the Bukkit stack do not alter this
        // packet; SneakyThrows lets checked exceptions pass without being declared.
        return new PacketPlayOutEntityEquipment(this.npcEntity.getId(), slot.getValue(), CraftItemStack.asNMSCopy(item));
    }

    @Override
    public World getWorld() {
        return getLocation().getWorld();
    }

    private List<Packet<?>> getRotationPackets() {
        Location location = this.location.clone();
        // Yaw and pitch are both scaled to 256 steps per turn, so a pitch of 45 degrees is sent as
        // the byte 32.
        PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.npcEntity.getId(), (byte) (int) (location.getYaw() * 256.0F / 360.0F), (byte) (int) (location.getPitch() * 256.0F / 360.0F), true);
        PacketPlayOutEntityHeadRotation headRotationPacket = new PacketPlayOutEntityHeadRotation(this.npcEntity, (byte) (int) (this.getLocation().getYaw() * 256.0F / 360.0F));
        // The order is fixed at look first and head rotation second, since rotateHead and
        // teleportEntity read the list by index.
        return Lists.newArrayList(lookPacket, headRotationPacket);
    }

    public void broadcastPacket(Packet<?> packet) {
        for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
            // Players in any other world are skipped, so the packet never reaches clients where
            // the NPC's entity id means nothing.
            if (!this.getWorld().equals(player.getWorld())) continue;
            sendPacket(player, packet);
        }
    }

    public void sendPacket(org.bukkit.entity.Player player, Object packet) {
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet<?>) packet);
    }

    @Override
    public void delete() {
        this.spawnPacket = null;
        this.destroyPacket = null;
        this.npcEntity = null;
        this.rotationPacket = null;
        // The hologram is deleted before the reference is dropped, so its own cleanup still runs.
        if (hologram != null) this.getHologram().delete();
        this.hologram = null;
        // Marks the NPC as deleted, since the cleared fields would otherwise make any later packet
        // method fail on a null entity.
        this.deleted = true;
    }
}
