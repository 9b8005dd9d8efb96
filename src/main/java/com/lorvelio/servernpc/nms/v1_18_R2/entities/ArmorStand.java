/*
 * Keeps a server-side armor stand built from a Location and shows it to chosen players by sending
 * spawn, metadata and destroy packets for it. The setters only change that server-side object. A
 * player sees the changes after renderTo or updateTo sends fresh metadata. The location and entity
 * ID are fixed once constructed.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.entities;

import com.lorvelio.npcapi.nms.entities.IArmorStand;

import java.util.Objects;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftChatMessage;
import org.bukkit.entity.Player;

public class ArmorStand implements IArmorStand {

    private final Location location;
    private final EntityArmorStand entityArmorStand;
    private String originalName;

    public ArmorStand(Location location) {
        // A location without a world fails here with NullPointerException, before any field is
        // set.
        this.entityArmorStand = new EntityArmorStand(((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle(),location.getX(),location.getY(),location.getZ());
        this.location = location;
        // The full location, yaw and pitch included, is passed to the entity once more. The
        // constructor call above took only the coordinates.
        this.entityArmorStand.b(location.getX(),location.getY(),location.getZ(), location.getYaw(),location.getPitch());
    }

    @Override
    public void renderTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        PacketPlayOutSpawnEntity spawnEntity = new PacketPlayOutSpawnEntity(entityArmorStand);
        // Spawn is sent before metadata so the client already knows the entity the metadata packet
        // refers to.
        PacketPlayOutEntityMetadata watcher = new PacketPlayOutEntityMetadata(entityArmorStand.ae(),entityArmorStand.ai(), true);
        craftPlayer.getHandle().b.a(spawnEntity);
        craftPlayer.getHandle().b.a(watcher);
    }

    @Override
    public void destroyTo(Player player) {
        ((CraftPlayer) player).getHandle().b.a(new PacketPlayOutEntityDestroy(entityArmorStand.ae()));
    }

    @Override
    public void updateTo(Player player) {
        // Only metadata is resent, so setter changes reach a player who already has the stand
        // spawned. A player who never got renderTo receives data for an entity it has not seen.
        PacketPlayOutEntityMetadata watcher = new PacketPlayOutEntityMetadata(entityArmorStand.ae(),entityArmorStand.ai(), true);
        ((CraftPlayer) player).getHandle().b.a(watcher);
    }

    @Override
    public void setInvisible(boolean status) {
        this.entityArmorStand.j(status);
    }

    @Override
    public void setArms(boolean status) {
        this.entityArmorStand.r(status);
    }

    @Override
    public void setSmall(boolean status) {
        this.entityArmorStand.a(status);
    }

    @Override
    public void setMarker(boolean status) {
        this.entityArmorStand.t(status);
    }

    @Override
    public void setCustomName(String string) {
        this.entityArmorStand.a(CraftChatMessage.fromStringOrNull(string));
    }

    @Override
    public void setCustomNameVisible(boolean status) {
        this.entityArmorStand.n(status);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getOriginalName() {
        // Only stored here and never read by this class. It is null until setOriginalName is
        // called.
        return originalName;
    }

    @Override
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public int getEntityID() {
        return entityArmorStand.ae();
    }
}
