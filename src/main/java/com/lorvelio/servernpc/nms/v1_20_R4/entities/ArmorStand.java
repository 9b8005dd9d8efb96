/*
 * Wraps an NMS armor stand that players see only through packets this class sends. renderTo sends
 * a spawn packet and then a metadata packet, updateTo resends only the metadata, and destroyTo
 * removes the stand using the id that getEntityID returns. The setters change the wrapped entity's
 * state but send nothing, so a change reaches a player only at the next renderTo or updateTo. The
 * location is fixed at construction, and originalName is simply stored and returned.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.entities;

import com.lorvelio.npcapi.nms.entities.IArmorStand;

import java.util.Objects;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
import org.bukkit.entity.Player;

public class ArmorStand implements IArmorStand {

    private final Location location;
    /**
     * Single NMS entity behind every packet; its al() value goes into the metadata and destroy
     * packets and is what getEntityID returns.
     */
    private final EntityArmorStand entityArmorStand;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String originalName;

    /**
     * Create a new instance of ArmorStand
     *
     * @param location
     */
    public ArmorStand(Location location) {
        // A location with no world fails here with NullPointerException before any field is
        // assigned.
        this.entityArmorStand = new EntityArmorStand(
                ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle(),
                location.getX(),
                location.getY(),
                location.getZ());
        this.location = location;
        // Position is passed again here, together with yaw and pitch, which the entity constructor
        // above does not receive.
        this.entityArmorStand.b(location.getX(), location.getY(), location.getZ(), location.getYaw(),
                location.getPitch());
    }

    /**
     * Render armor stand for the player
     *
     * @param p
     */
    @Override
    public void renderTo(Player p) {
        CraftPlayer craftPlayer = (CraftPlayer) p;
        PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(this.entityArmorStand);
        // Metadata is read from the entity at call time, so setter calls made before rendering are
        // included.
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(
                this.entityArmorStand.al(), this.entityArmorStand.ap().c());
        // Spawn goes first so the client already knows the entity when its metadata arrives.
        craftPlayer.getHandle().c.b(packetPlayOutSpawnEntity);
        craftPlayer.getHandle().c.b(packetPlayOutEntityMetadata);
    }

    /**
     * Destroy armor stand for the player
     *
     * @param p
     */
    @Override
    public void destroyTo(Player p) {
        ((CraftPlayer) p).getHandle().c
                .b(new PacketPlayOutEntityDestroy(this.entityArmorStand.al()));
    }

    /**
     * Update armor stand for the player
     *
     * @param p
     */
    @Override
    public void updateTo(Player p) {
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata = new PacketPlayOutEntityMetadata(
                entityArmorStand.al(), entityArmorStand.ap().c());

        ((CraftPlayer) p).getHandle().c.b(packetPlayOutEntityMetadata);

    }

    @Override
    public void setInvisible(boolean invis) {
        // Like the other setters, this only changes the wrapped entity; a player sees the change
        // after updateTo or a new renderTo.
        this.entityArmorStand.k(invis);
    }

    @Override
    public void setArms(boolean arms) {
        this.entityArmorStand.a(arms);
    }

    @Override
    public void setSmall(boolean small) {
        this.entityArmorStand.t(small);
    }

    @Override
    public void setMarker(boolean marker) {
        this.entityArmorStand.u(marker);
    }

    @Override
    public void setCustomName(String customName) {
        // A null name is passed on as a null component rather than as text.
        this.entityArmorStand.b(CraftChatMessage.fromStringOrNull(customName));
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        this.entityArmorStand.o(visible);
    }

    /**
     * Get armor stand location
     *
     * @return location
     */
    @Override
    public Location getLocation() {
        // Always the object given to the constructor; no method here moves the stand.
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

    /**
     * Get armor stand entity id
     *
     * @return
     */
    @Override
    public int getEntityID() {
        return entityArmorStand.al();
    }
}
