// Stand-in for an entity of a 1.20.6 server: the Bukkit face of a server entity (its handle).
package org.bukkit.craftbukkit.v1_20_R4.entity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.entity.EntityType;

/**
 * Exposes a server entity handle through the Bukkit entity interface, with position, id and glow
 * read from the handle.
 */
public class CraftEntity implements org.bukkit.entity.Entity {

    protected final Entity handle;
    protected CraftWorld world;
    private final EntityType type;
    private boolean removed;

    public CraftEntity(Entity handle, CraftWorld world, EntityType type) {
        this.handle = handle;
        this.world = world;
        this.type = type;
    }

    public Entity getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return handle.cz();
    }

    @Override
    public int getEntityId() {
        return handle.al();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return new Location(world, handle.locX(), handle.locY(), handle.locZ(), handle.getYRot(), handle.getXRot());
    }

    @Override
    public Location getLocation(Location location) {
        if (location == null) return null;
        location.setWorld(world);
        location.setX(handle.locX());
        location.setY(handle.locY());
        location.setZ(handle.locZ());
        location.setYaw(handle.getYRot());
        location.setPitch(handle.getXRot());
        return location;
    }

    public void setLocation(Location location) {
        this.world = (CraftWorld) location.getWorld();
        handle.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public void setGlowing(boolean glowing) {
        handle.j(glowing);
    }

    @Override
    public boolean isGlowing() {
        return handle.isGlowing();
    }

    @Override
    public void remove() {
        // This only sets a flag, while the real entity's remove also takes its handle out of the
        // world.
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
