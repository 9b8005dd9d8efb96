// Stand-in for the internals of a 1.20.6 server: an entity's animation, such as an arm swing (0).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutAnimation implements Packet<PacketListenerPlayOut> {

    private final int id, action;

    public PacketPlayOutAnimation(Entity entity, int action) {
        this.id = entity.al();
        this.action = action;
    }

    @Override
    public String toString() {
        return "Animate{id=" + id + ", action=" + action + "}";
    }
}
