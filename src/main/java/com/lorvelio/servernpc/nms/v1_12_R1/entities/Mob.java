/*
 * Represents a mob NPC that players see only through packets. The constructor spawns a real Bukkit
 * entity so the configured settings can be applied, removes it at once and keeps its server
 * handle. From that handle it builds cached spawn, destroy and head-rotation packets, which
 * callers read through the getters. Teleporting rebuilds the spawn and rotation packets. Movement
 * and equipment changes are broadcast to online players in the mob's world, while setEquipment
 * returns queued packets for one player without sending them. delete drops the cached packets and
 * the handle and sets the flag that isDeleted reports.
 */
package com.lorvelio.servernpc.nms.v1_12_R1.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.servernpc.utils.XSeries.XMaterial;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.v1_12_R1.EntityLiving;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_12_R1.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;

public class Mob implements IMob {

  //General
  private final String name;
  private final NPCSettings npcSettings;
  private final MobSettings mobSettings;
  private final EntityType entityType;
  /**
   * Replaced on every teleport. getWorld reads it, so the broadcast world filter follows the mob
   * to its new place.
   */
  private Location location;
  /**
   * Taken from the settings and may be null. It is spawned in the constructor and deleted together
   * with the mob.
   */
  private SnakeHologram hologram;

  //Packets
  private EntityLiving npcEntity;
  /**
   * The destroy packet is built once, because the entity ID never changes. The spawn and rotation
   * packets are replaced on teleport.
   */
  private PacketPlayOutSpawnEntityLiving spawnPacket;
  private PacketPlayOutEntityDestroy destroyPacket;
  private PacketPlayOutEntityHeadRotation rotationPacket;

  /**
   * Only delete sets this flag, and nothing clears it again.
   */
  private boolean deleted;

  public Mob(NPCSettings npcSettings, EntityType entityType) {
    this.name = npcSettings.getDisplayName();
    this.location = npcSettings.getLocation().toLocation();
    this.entityType = entityType;
    this.npcSettings = npcSettings;
    this.mobSettings = npcSettings.getMobSettings();
    this.hologram = npcSettings.getHologram();
    // Must run after the location, entity type and mob settings are assigned, because
    // getDefaultWatcher reads all three.
    constructor(this.location);
    if (hologram != null) hologram.spawn();
  }

  @Override
  public void constructor(Location location) {
    this.npcEntity = getDefaultWatcher();
    this.spawnPacket = new PacketPlayOutSpawnEntityLiving(npcEntity);
    this.destroyPacket = new PacketPlayOutEntityDestroy(npcEntity.getId());
    // Yaw is scaled to 1/256 of a turn. A yaw of 90 gives 90 * 256 / 360 = 64.
    this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((int) (getLocation().getYaw() * 256.0F / 360.0F)));
  }

  private EntityLiving getDefaultWatcher() {
    // A real entity is spawned so that the Bukkit setters can shape its data. requireNonNull
    // throws if the location has no world.
    org.bukkit.entity.Entity entity = Objects.requireNonNull(this.location.getWorld()).spawnEntity(this.location, this.entityType);
    entity.setGlowing(npcSettings.getGlowingSettings().isGlowing());
    Villager.Profession profession = mobSettings.getProfession();
    DyeColor dyeColor = mobSettings.getDyeColor();
    boolean baby = mobSettings.isBaby();
    boolean angry = mobSettings.isAngry();
    int slimeSize = mobSettings.getSlimeSize();
    // Only the listed types get baby or adult handling. Villagers also get a profession, sheep get
    // a dye color when one is set, and wolves get the angry flag. Any other type keeps its
    // defaults.
    if (entityType.equals(EntityType.VILLAGER)){
      ((Villager) entity).setProfession(profession);
      if (baby){
        ((Villager) entity).setBaby();
      }else {
        ((Villager) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.PIG)){
      if (baby){
        ((Pig) entity).setBaby();
      }else {
        ((Pig) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.SHEEP)){
      if (dyeColor != null)
        ((Sheep)entity).setColor(dyeColor);
      if (baby){
        ((Sheep) entity).setBaby();
      }else {
        ((Sheep) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.COW)){
      if (baby){
        ((org.bukkit.entity.Cow) entity).setBaby();
      }else {
        ((org.bukkit.entity.Cow) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.MUSHROOM_COW)){
      if (baby){
        ((org.bukkit.entity.MushroomCow) entity).setBaby();
      }else {
        ((org.bukkit.entity.MushroomCow) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.OCELOT)){
      if (baby){
        ((org.bukkit.entity.Ocelot) entity).setBaby();
      }else {
        ((org.bukkit.entity.Ocelot) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.CHICKEN)){
      if (baby){
        ((org.bukkit.entity.Chicken) entity).setBaby();
      }else {
        ((org.bukkit.entity.Chicken) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.WOLF)){
        ((Wolf) entity).setAngry(angry);
      if (baby){
        ((org.bukkit.entity.Wolf) entity).setBaby();
      }else {
        ((org.bukkit.entity.Wolf) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.HORSE)){
      if (baby){
        ((org.bukkit.entity.Horse) entity).setBaby();
      }else {
        ((org.bukkit.entity.Horse) entity).setAdult();
      }
    }else if (entityType.equals(EntityType.RABBIT)){
      if (baby){
        ((org.bukkit.entity.Rabbit) entity).setBaby();
      }else {
        ((org.bukkit.entity.Rabbit) entity).setAdult();
      }
    }
    // Slime size sits outside the chain above and is applied to slimes only.
    if (entityType.equals(EntityType.SLIME)){
      ((Slime)entity).setSize(slimeSize);
    }
    // The entity leaves the world at once. Its handle is kept as the source of the ID, UUID and
    // data watcher for every packet, and these still carry the settings applied above.
    entity.remove();
    return (EntityLiving) ((CraftEntity) entity).getHandle();
  }

  @Override
  public void rotateHead(Player player) {
    // Index 0 is the look packet, with yaw and pitch, and index 1 is the head-yaw packet. Both are
    // built from the current location and sent in that order.
    List<Packet<?>> packetList = getRotationPackets();
    sendPacket(player, packetList.get(0));
    sendPacket(player, packetList.get(1));
  }

  @Override
  public void teleportEntity(Location location) {
    this.location = location;
    // The handle has to move before the packets below are built, because both the spawn and
    // teleport packets read their position from it.
    npcEntity.setLocation(location.getX() ,location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    // The spawn and head rotation packets are rebuilt at the new place so players who render
    // later get fresh ones.
    this.spawnPacket = new PacketPlayOutSpawnEntityLiving(npcEntity);
    PacketPlayOutEntityTeleport entityTeleport = new PacketPlayOutEntityTeleport(npcEntity);
    final List<Packet<?>> packetList = getRotationPackets();
    // The cached rotation packet is replaced by the new head packet, so getRotationPacket matches
    // the new yaw.
    this.rotationPacket = (PacketPlayOutEntityHeadRotation) packetList.get(1);
    // Rotation goes out before the teleport. All three packets reach only players in the world of
    // the new location, since the location was already updated above.
    broadcastPacket(packetList.get(0));
    broadcastPacket(packetList.get(1));
    broadcastPacket(entityTeleport);
  }

  @Override
  public void equip(ItemSlot slot, ItemStack item) {
    broadcastPacket(getEquip(slot, item));
  }

  @Override
  public void setGlowing(boolean glowing) {
    // Only the handle's glowing field changes here; no packet is sent.
    this.npcEntity.glowing = glowing;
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
    // Built anew on each call from the handle's current data watcher, unlike the cached packets.
    return new PacketPlayOutEntityMetadata(npcEntity.getId(), npcEntity.getDataWatcher(), true);
  }

  @Override
  public Object getRotationPacket() {
    return rotationPacket;
  }

  @Override
  public List<SnakePacketQueue> setEquipment(Player player) {
    ItemStack headItem = npcSettings.getInventorySettings().getHelmet();
    ItemStack chestItem =  npcSettings.getInventorySettings().getChest();
    ItemStack legsItem =  npcSettings.getInventorySettings().getLegs();
    ItemStack feetItem =  npcSettings.getInventorySettings().getBoots();
    ItemStack itemInHand =  npcSettings.getInventorySettings().getMainHand();
    ItemStack itemInOffHand = npcSettings.getInventorySettings().getSecondHand();

    List<SnakePacketQueue> packetList = Lists.newArrayList();

    // Slots holding air produce no packet. Every other slot is queued for the given player with
    // the same false flag and zero value.
    Material defaultItemType = XMaterial.AIR.parseMaterial();

    if (!headItem.getType().equals(defaultItemType))
      packetList.add(new SnakePacketQueue(getEquip(ItemSlot.HELMET, headItem), player, false, 0));
    if (!chestItem.getType().equals(defaultItemType))
      packetList.add(new SnakePacketQueue(getEquip(ItemSlot.CHEST_PLATE, chestItem), player, false, 0));
    if (!legsItem.getType().equals(defaultItemType))
      packetList.add(new SnakePacketQueue(getEquip(ItemSlot.LEGGINGS, legsItem), player, false, 0));
    if (!feetItem.getType().equals(defaultItemType))
      packetList.add(new SnakePacketQueue(getEquip(ItemSlot.BOOTS, feetItem), player, false, 0));
    if (!itemInHand.getType().equals(defaultItemType))
      packetList.add(new SnakePacketQueue(getEquip(ItemSlot.HAND, itemInHand), player, false, 0));
    if (!itemInOffHand.getType().equals(defaultItemType)) {
      // The off-hand item is copied into a new stack first, while the other slots pass the
      // settings' stacks as they are.
      ItemStack stack = new ItemStack(itemInOffHand);
      packetList.add(new SnakePacketQueue(getEquip(ItemSlot.OFF_HAND, stack), player, false, 0));
    }

    return packetList;
  }

  public Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack item) {
    // The API slot name must match an EnumItemSlot constant name, or valueOf throws
    // IllegalArgumentException.
    return new PacketPlayOutEntityEquipment(npcEntity.getId(), EnumItemSlot.valueOf(slot.getName()), CraftItemStack.asNMSCopy(item));
  }

  @Override
  public World getWorld() {
    return getLocation().getWorld();
  }

  @Override
  public Location getLocation() {
    return this.location;
  }

  @Override
  public boolean isDeleted() {
    return this.deleted;
  }

  private List<Packet<?>> getRotationPackets() {
    Location loc = location.clone();
    // The pitch and the yaw are both scaled to 1/256 turns.
    PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(npcEntity.getId(), (byte) (loc.getYaw() * 256 / 360), (byte) (loc.getPitch() * 256 / 360), true);
    // The head yaw passes through an int before the byte cast. Yaw 180 gives 128, which becomes
    // -128 as a byte, the same half turn that the look packet's float cast produces.
    PacketPlayOutEntityHeadRotation head = new PacketPlayOutEntityHeadRotation(npcEntity,(byte)((int)(getLocation().getYaw() * 256.0F / 360.0F)));
    return Lists.newArrayList(look, head);
  }

  public void broadcastPacket(Packet<?> packet) {
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Players whose world differs from the mob's current world are skipped.
      if (!getWorld().equals(player.getWorld())){
        continue;
      }
      sendPacket(player, packet);
    }
  }

  public void sendPacket(Player player, Object packet) {
    ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
  }

  @Override
  public void delete() {
    // After this, anything that reads the handle, such as getEntityID or teleportEntity, throws
    // NullPointerException, so no other method should be called once the mob is deleted.
    this.spawnPacket = null;
    this.destroyPacket = null;
    this.npcEntity = null;
    this.rotationPacket = null;
    // The hologram is deleted only if one exists, and the field is cleared either way.
    if (hologram != null){
      this.hologram.delete();
    }
    this.hologram = null;
    this.deleted = true;
  }
}
