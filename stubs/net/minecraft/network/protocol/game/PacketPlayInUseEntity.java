// Stand-in for the internals of a 1.20.6 server: the client's click on an entity. b is the kind
// of click. Its codec "a" writes the entity id (var-int), the kind (var-int), then the sneaking
// flag.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class PacketPlayInUseEntity implements Packet<Object> {

    public enum b {
        INTERACT, ATTACK, INTERACT_AT
    }

    public static final StreamCodec<PacketDataSerializer, PacketPlayInUseEntity> a = new StreamCodec<>() {
        @Override
        public void encode(PacketDataSerializer buffer, PacketPlayInUseEntity packet) {
            // Unlike the server's codec, this one writes no hand or INTERACT_AT target position
            // after the kind.
            buffer.writeVarInt(packet.entityId).writeEnum(packet.action).writeBoolean(packet.usingSecondaryAction);
        }

        @Override
        public PacketPlayInUseEntity decode(PacketDataSerializer buffer) {
            return new PacketPlayInUseEntity(buffer.l(), buffer.b(b.class), buffer.readBoolean());
        }
    };

    private final int entityId;
    private final b action;
    private final boolean usingSecondaryAction;

    public PacketPlayInUseEntity(int entityId, b action, boolean usingSecondaryAction) {
        this.entityId = entityId;
        this.action = action;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    @Override
    public String toString() {
        return "UseEntity{id=" + entityId + ", action=" + action + "}";
    }
}
