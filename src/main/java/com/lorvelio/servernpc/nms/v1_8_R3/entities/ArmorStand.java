/*
 * Wraps a server-side armor stand entity and shows it to chosen players only through packets sent
 * on each player's connection. The entity is built against the world's handle, and its position is
 * taken from the given location. The setters change the entity's own state, and a viewer sees
 * those changes only when renderTo or updateTo next sends metadata. renderTo must reach a player
 * before updateTo or destroyTo mean anything to that player's client, since both of those address
 * the id that renderTo spawned.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.entities;

import com.lorvelio.npcapi.nms.entities.IArmorStand;

import java.util.Objects;

import net.minecraft.server.v1_8_R3.EntityArmorStand;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class ArmorStand implements IArmorStand {

    /**
     * Holds the caller's Location object itself, not a copy, so later changes to that object show
     * in getLocation but do not move the entity.
     */
    private final Location location;
    private final EntityArmorStand entityArmorStand;

    /**
     * Stored and returned only; no other code in this class reads it.
     */
    private String originalName;

    /**
     * A simple Armor Stand object.
     */
    public ArmorStand(Location location) {
        // Throws NullPointerException if the location has no world, and the cast requires a
        // CraftBukkit server.
        this.entityArmorStand = new EntityArmorStand(((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle());
        this.location = location;
        // The coordinates are copied in as numbers, so this is the only point where the entity's
        // position is set.
        this.entityArmorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void renderTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        // The spawn packet goes out before the metadata packet, so the client already knows the
        // entity id when the metadata for it arrives; the true flag asks for the full set of
        // watched values.
        PacketPlayOutSpawnEntityLiving packetPlayOutSpawnEntityLiving = new PacketPlayOutSpawnEntityLiving(this.entityArmorStand);
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(this.entityArmorStand.getId(), this.entityArmorStand.getDataWatcher(), true);
        craftPlayer.getHandle().playerConnection.sendPacket(packetPlayOutSpawnEntityLiving);
        craftPlayer.getHandle().playerConnection.sendPacket(packetPlayOutEntityMetadata);
    }

    @Override
    public void destroyTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        // Uses the same entity id that renderTo spawned, so the client removes exactly that stand.
        PacketPlayOutEntityDestroy packetPlayOutEntityDestroy = new PacketPlayOutEntityDestroy(this.entityArmorStand.getId());
        craftPlayer.getHandle().playerConnection.sendPacket(packetPlayOutEntityDestroy);
    }

    @Override
    public void updateTo(Player player) {
        // Resends the full metadata, which is how setter changes made after renderTo reach a
        // player who already sees the stand.
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(this.entityArmorStand.getId(), this.entityArmorStand.getDataWatcher(), true);
        CraftPlayer craftPlayer = (CraftPlayer) player;
        craftPlayer.getHandle().playerConnection.sendPacket(packetPlayOutEntityMetadata);
    }

    @Override
    public void setInvisible(boolean state) {
        this.entityArmorStand.setInvisible(state);
    }

    @Override
    public void setArms(boolean state) {
        this.entityArmorStand.setArms(state);
    }

    @Override
    public void setSmall(boolean state) {
        this.entityArmorStand.setSmall(state);
    }

    @Override
    public void setMarker(boolean state) {
        this.entityArmorStand.n(state);
    }

    @Override
    public void setCustomName(String customName) {
        this.entityArmorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean state) {
        this.entityArmorStand.setCustomNameVisible(state);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getOriginalName() {
        return originalName;
    }

    @Override
    public void setOriginalName(String name) {
        this.originalName = name;
    }

    @Override
    public int getEntityID() {
        return this.entityArmorStand.getId();
    }
}
