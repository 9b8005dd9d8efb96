// Stand-in for the internals of a 1.20.6 server: moves an entity to its current position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityTeleport implements Packet<PacketListenerPlayOut> {

    private final int id;
    private final double x, y, z;
    /**
     * Float degrees here; the server's packet keeps 1/256-turn bytes plus an on-ground flag.
     */
    private final float yaw, pitch;

    public PacketPlayOutEntityTeleport(Entity entity) {
        this.id = entity.al();
        this.x = entity.locX();
        this.y = entity.locY();
        this.z = entity.locZ();
        this.yaw = entity.getYRot();
        this.pitch = entity.getXRot();
    }

    @Override
    public String toString() {
        return "TeleportEntity{id=" + id + ", x=" + x + ", y=" + y + ", z=" + z + ", yaw=" + yaw + ", pitch=" + pitch + "}";
    }
}
