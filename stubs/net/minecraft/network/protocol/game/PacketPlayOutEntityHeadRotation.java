// Stand-in for the internals of a 1.20.6 server: turns an entity's head; the angle is in 1/256
// turns. Its codec "a" writes the entity id (var-int), then the angle byte.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityHeadRotation implements Packet<PacketListenerPlayOut> {

    public static final StreamCodec<PacketDataSerializer, PacketPlayOutEntityHeadRotation> a = new StreamCodec<>() {
        @Override
        public void encode(PacketDataSerializer buffer, PacketPlayOutEntityHeadRotation packet) {
            buffer.writeVarInt(packet.id).writeByte(packet.yHeadRot);
        }

        @Override
        public PacketPlayOutEntityHeadRotation decode(PacketDataSerializer buffer) {
            return new PacketPlayOutEntityHeadRotation(buffer.l(), buffer.x());
        }
    };

    private final int id;
    private final byte yHeadRot;

    public PacketPlayOutEntityHeadRotation(Entity entity, byte yHeadRot) {
        this(entity.al(), yHeadRot);
    }

    private PacketPlayOutEntityHeadRotation(int id, byte yHeadRot) {
        this.id = id;
        this.yHeadRot = yHeadRot;
    }

    public int getId() {
        return id;
    }

    public byte getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public String toString() {
        return "RotateHead{id=" + id + ", yaw=" + yHeadRot + "}";
    }
}
