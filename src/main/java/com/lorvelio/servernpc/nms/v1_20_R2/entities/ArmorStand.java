/*
 * Wraps an armor stand entity object and shows it to chosen players through packets. The
 * constructor builds the entity at a location. renderTo sends a spawn packet followed by a
 * metadata packet, updateTo resends only metadata, and destroyTo removes the stand by its entity
 * id. The setters send nothing themselves, so a player sees a change only after a later updateTo
 * or renderTo.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.entities;

import com.lorvelio.npcapi.nms.entities.IArmorStand;

import java.util.Objects;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftChatMessage;
import org.bukkit.entity.Player;

public class ArmorStand implements IArmorStand {

    /**
     * Never reassigned, so getLocation always returns the location given to the constructor.
     */
    private final Location location;
    private final EntityArmorStand entityArmorStand;
    /**
     * Only stored and returned; nothing else here reads it, and it stays null until
     * setOriginalName is called.
     */
    private String originalName;

    /**
     * Throws NullPointerException when the location has no world. The entity is created from x, y
     * and z alone, and the following call passes the same coordinates again along with yaw and
     * pitch.
     */
    public ArmorStand(Location location) {
        this.entityArmorStand = new EntityArmorStand(((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle(), location.getX(), location.getY(), location.getZ());
        this.location = location;
        this.entityArmorStand.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void renderTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entityArmorStand);
        // Metadata goes out after the spawn packet and carries the same id that getEntityID
        // returns, so it refers to the stand this player has just been sent.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(this.entityArmorStand.ah(), this.entityArmorStand.al().c());
        craftPlayer.getHandle().c.b(spawnPacket);
        craftPlayer.getHandle().c.b(metadata);
    }

    @Override
    public void destroyTo(Player player) {
        ((CraftPlayer) player).getHandle().c.b(new PacketPlayOutEntityDestroy(new int[]{this.entityArmorStand.ah()}));
    }

    @Override
    public void updateTo(Player player) {
        // Built fresh on each call rather than cached.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(this.entityArmorStand.ah(), this.entityArmorStand.al().c());
        ((CraftPlayer) player).getHandle().c.b(metadata);
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.entityArmorStand.j(invisible);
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
        this.entityArmorStand.b(CraftChatMessage.fromStringOrNull(customName));
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        this.entityArmorStand.n(customNameVisible);
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public String getOriginalName() {
        return this.originalName;
    }

    @Override
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public int getEntityID() {
        return this.entityArmorStand.ah();
    }
}
