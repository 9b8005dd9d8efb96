// Stand-in for the internals of a 1.20.6 server: spawns an entity on the client.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutSpawnEntity implements Packet<PacketListenerPlayOut> {

    private final int id;
    private final UUID uuid;
    private final String type;
    private final double x, y, z;
    private final float yaw, pitch;

    /**
     * Keeps no velocity, head yaw or extra data, unlike the server's packet, which sends them.
     */
    public PacketPlayOutSpawnEntity(Entity entity) {
        this.id = entity.al();
        this.uuid = entity.cz();
        this.type = entity.getType().getName();
        this.x = entity.locX();
        this.y = entity.locY();
        this.z = entity.locZ();
        this.yaw = entity.getYRot();
        this.pitch = entity.getXRot();
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SpawnEntity{id=" + id + ", type=" + type + ", uuid=" + uuid + ", x=" + x + ", y=" + y + ", z=" + z + ", yaw=" + yaw + ", pitch=" + pitch + "}";
    }
}
