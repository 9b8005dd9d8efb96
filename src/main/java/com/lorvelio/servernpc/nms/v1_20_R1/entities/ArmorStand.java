/*
 * Wraps a server-side armor stand entity that is shown to players only through packets sent by
 * this class. The constructor builds the entity from a Location. The setters change only that
 * server-side copy, so a viewer sees a change only after renderTo or updateTo sends fresh
 * metadata. renderTo, updateTo and destroyTo each address a single player, sending spawn plus
 * metadata, metadata alone, or a destroy for the same id. The original name is a plain stored
 * string that no packet here reads.
 */
package com.lorvelio.servernpc.nms.v1_20_R1.entities;

import com.lorvelio.npcapi.nms.entities.IArmorStand;

import java.util.Objects;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftChatMessage;
import org.bukkit.entity.Player;

public class ArmorStand implements IArmorStand {
    private final Location location;
    private final EntityArmorStand entityArmorStand;
    private String originalName;

    public ArmorStand(Location location) {
        // requireNonNull throws NullPointerException for a location without a world, before any
        // entity is created.
        this.entityArmorStand = new EntityArmorStand(((CraftWorld)Objects.requireNonNull(location.getWorld())).getHandle(), location.getX(), location.getY(), location.getZ());

        this.location = location;
        // The constructor call above takes only coordinates, so the coordinates are passed to b
        // again together with yaw and pitch.
        this.entityArmorStand.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public void renderTo(Player player) {
        CraftPlayer craftPlayer = (CraftPlayer) player;
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(this.entityArmorStand);
        // Spawn is sent before metadata so the client already knows the entity id when the
        // metadata for it arrives.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(this.entityArmorStand.af(), this.entityArmorStand.aj().c());

        craftPlayer.getHandle().c.a(spawnPacket);
        craftPlayer.getHandle().c.a(metadata);
    }

    @Override
    public void destroyTo(Player player) {
        ((CraftPlayer) player).getHandle().c.a(new PacketPlayOutEntityDestroy(new int[]{this.entityArmorStand.af()}));
    }

    public void updateTo(Player player) {
        // Meant for a player who already received renderTo; it resends the current metadata
        // without spawning again.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(this.entityArmorStand.af(), this.entityArmorStand.aj().c());

        ((CraftPlayer) player).getHandle().c.a(metadata);
    }

    @Override
    public void setInvisible(boolean invisible) {
        entityArmorStand.j(invisible);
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
    public void setCustomNameVisible(boolean visible) {
        this.entityArmorStand.n(visible);
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public String getOriginalName() {
        // Stays null until setOriginalName is called.
        return this.originalName;
    }

    @Override
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public int getEntityID() {
        // The same value is the id used in the metadata and destroy packets above.
        return this.entityArmorStand.af();
    }
}
