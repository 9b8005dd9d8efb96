// Stand-in for the internals of a 1.20.6 server: relative moves and looks of an entity. Angles
// are in 1/256 turns. The look's codec "j" writes the entity id (var-int), the yaw byte, the
// pitch byte, then the on-ground flag.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public abstract class PacketPlayOutEntity implements Packet<PacketListenerPlayOut> {

    /**
     * No relative x, y and z deltas here, unlike the server's packet, which carries them for its
     * move variants.
     */
    protected final int id;
    protected final byte yRot, xRot;
    protected final boolean onGround;

    protected PacketPlayOutEntity(int id, byte yRot, byte xRot, boolean onGround) {
        this.id = id;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    public int getId() {
        return id;
    }

    public byte getYRot() {
        return yRot;
    }

    public byte getXRot() {
        return xRot;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public static class PacketPlayOutEntityLook extends PacketPlayOutEntity {

        public static final StreamCodec<PacketDataSerializer, PacketPlayOutEntityLook> j = new StreamCodec<>() {
            @Override
            public void encode(PacketDataSerializer buffer, PacketPlayOutEntityLook packet) {
                buffer.writeVarInt(packet.id).writeByte(packet.yRot).writeByte(packet.xRot).writeBoolean(packet.onGround);
            }

            @Override
            public PacketPlayOutEntityLook decode(PacketDataSerializer buffer) {
                return new PacketPlayOutEntityLook(buffer.l(), buffer.x(), buffer.x(), buffer.readBoolean());
            }
        };

        public PacketPlayOutEntityLook(int id, byte yRot, byte xRot, boolean onGround) {
            super(id, yRot, xRot, onGround);
        }

        @Override
        public String toString() {
            return "EntityLook{id=" + id + ", yaw=" + yRot + ", pitch=" + xRot + ", onGround=" + onGround + "}";
        }
    }
}
