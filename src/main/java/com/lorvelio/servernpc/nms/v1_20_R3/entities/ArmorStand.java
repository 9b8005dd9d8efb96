/*
 * Represents an armor stand entity that this code never adds to a world; players see it only
 * through packets sent to them one at a time. The constructor builds the entity from a Location,
 * which must have a world. The setters change the entity in place and send nothing. renderTo sends
 * a spawn packet followed by a metadata packet, updateTo resends metadata so that later setter
 * calls reach a player who already sees the stand, and destroyTo removes it using the id that aj()
 * returns.
 */
package com.lorvelio.servernpc.nms.v1_20_R3.entities;

import com.lorvelio.npcapi.nms.entities.IArmorStand;

import java.util.Objects;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
import org.bukkit.entity.Player;

public class ArmorStand implements IArmorStand {

    /*

        Basic stats
     */
    private final Location location;
    private final EntityArmorStand entityArmorStand;
    /**
     * Nothing here reads this when building packets; it is only stored and returned, and it stays
     * null until setOriginalName is called.
     */
    private String originalName;


    public ArmorStand(Location location) {
        // requireNonNull throws NullPointerException when the location has no world, before any
        // field is assigned.
        this.entityArmorStand = new EntityArmorStand(((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle(), location.getX(), location.getY(), location.getZ());
        this.location = location;
        // Called with the full location, including yaw and pitch, which the three-coordinate
        // constructor call above does not receive.
        entityArmorStand.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }


    @Override
    public void renderTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;

        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entityArmorStand);
        // Built from the entity's current state on each call, so setter calls made before renderTo
        // already show in the first render.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityArmorStand.aj(), entityArmorStand.an().c());

        // Spawn goes before metadata because the metadata packet refers to the id of the entity
        // that the spawn packet creates.
        craftPlayer.getHandle().c.b(spawnPacket);
        craftPlayer.getHandle().c.b(metadataPacket);
    }

    @Override
    public void destroyTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;

        // A single-element id array, so only this stand is removed for that one player.
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[]{entityArmorStand.aj()});

        craftPlayer.getHandle().c.b(destroyPacket);
    }

    @Override
    public void updateTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;

        // The same packet renderTo builds, but without a spawn; use it for a player who has
        // already been rendered to.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(entityArmorStand.aj(), entityArmorStand.an().c());

        craftPlayer.getHandle().c.b(metadataPacket);
    }

    @Override
    public void setInvisible(boolean invisible) {
        entityArmorStand.j(invisible);
    }

    @Override
    public void setArms(boolean arms) {
        entityArmorStand.a(arms);
    }

    @Override
    public void setSmall(boolean small) {
        entityArmorStand.t(small);
    }

    @Override
    public void setMarker(boolean marker) {
        entityArmorStand.u(marker);
    }

    @Override
    public void setCustomName(String customName) {
        // The string is converted to a chat component by CraftChatMessage before it reaches the
        // entity.
        entityArmorStand.b(CraftChatMessage.fromStringOrNull(customName));
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        entityArmorStand.n(customNameVisible);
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
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public int getEntityID() {
        return entityArmorStand.aj();
    }
}
