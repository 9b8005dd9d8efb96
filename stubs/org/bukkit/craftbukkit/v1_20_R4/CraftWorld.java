// Stand-in for a loaded world of a 1.20.6 server.
package org.bukkit.craftbukkit.v1_20_R4;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftMob;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class CraftWorld implements World {

    private final CraftServer server;
    private final String name;
    private final WorldServer handle;

    public CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.handle = new WorldServer(name);
    }

    public WorldServer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).collect(Collectors.toList());
    }

    @Override
    public Location getSpawnLocation() {
        // Always 0.5, 64, 0.5 in this stub; CraftBukkit returns the world's stored spawn point.
        return new Location(this, 0.5, 64, 0.5);
    }

    /**
     * A mob of the type, at the location; it is not shown to anyone until the world is ticked,
     * and NPCs only use it to build their packets.
     */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        EntityLiving handle = new EntityLiving(EntityTypes.byName(type.name().toLowerCase()), this.handle);
        handle.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return new CraftMob(handle, this, type);
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}
