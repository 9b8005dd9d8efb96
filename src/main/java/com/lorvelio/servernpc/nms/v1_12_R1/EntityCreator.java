/*
 * Builds this server version's NPC entities and writes raw server packets to player connections.
 * The constructor creates one packet listener and registers it for Bukkit events under the given
 * plugin, and getPacketHelper returns that same instance. Creating a person, mob or armor stand
 * hands the arguments straight to the matching entity class, and both head-texture overloads go
 * through PacketHelper.
 */
package com.lorvelio.servernpc.nms.v1_12_R1;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_12_R1.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_12_R1.entities.Mob;
import com.lorvelio.servernpc.nms.v1_12_R1.entities.Person;
import com.lorvelio.servernpc.nms.v1_12_R1.listeners.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_12_R1.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.server.v1_12_R1.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

  /**
   * Registered for events in the constructor, so it is already active when construction returns.
   */
  private final PacketListener packetListener;

  public EntityCreator(IServerNPC serverNPC) {
    this.packetListener = new SnakePacketListener(serverNPC);
    Bukkit.getPluginManager().registerEvents(this.packetListener, serverNPC);
  }

  @Override
  public IPerson createPerson(NPCSettings npcSettings, @Nullable SkinData skinData, int entityID) {
    return new Person(npcSettings, skinData, entityID);
  }

  @Override
  public IMob createMob(NPCSettings npcSettings, EntityType entityType) {
    return new Mob(npcSettings, entityType);
  }

  @Override
  public IArmorStand createArmorStand(Location location) {
    return new ArmorStand(location);
  }

  @Override
  public void sendPacket(Player player, Object... packet) {
    // An empty argument list throws instead of doing nothing. Each argument is cast to the server
    // Packet type, so passing anything that is not a packet fails with ClassCastException.
    if (packet.length == 0)
      throw new ArrayIndexOutOfBoundsException("Please send readPacket minimum of one packet");
    for (Object packetObject : packet)
      ((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packetObject);
  }

  @Override
  public void broadcastPacket(Object... packet) {
    // The online check runs first, so a call with no packets only throws when at least one player
    // is online. With nobody online it returns quietly.
    if (Bukkit.getOnlinePlayers().isEmpty())
      return;
    if (packet.length == 0)
      throw new ArrayIndexOutOfBoundsException("Please send readPacket minimum of one packet");
    // Every online player gets every packet, in argument order. There is no world filter here,
    // unlike Mob.broadcastPacket.
    Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
      for (Object packetObject : packet)
        ((CraftPlayer) onlinePlayer).getHandle().playerConnection.sendPacket((Packet) packetObject);
    });
  }

  @Override
  public PacketListener getPacketHelper() {
    return packetListener;
  }

  @Override
  public ItemStack setHeadTexture(ItemStack item, String texture) {
    // The texture-string overload and the GameProfile overload both go to
    // PacketHelper.setItemProfileField.
    return PacketHelper.setItemProfileField(item, texture);
  }

  @Override
  public ItemStack setHeadTexture(ItemStack item, GameProfile gameProfile) {
    return PacketHelper.setItemProfileField(item, gameProfile);
  }
}
