// Stand-in for the internals of a 1.20.6 server: an entity's watched values (flags, name, skin
// layers, mob options). e() is the packet's own list. Its codec "a" writes the entity id
// (var-int), then each value (index byte, serializer id, value) and 0xFF.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet<PacketListenerPlayOut> {

    public static final StreamCodec<RegistryFriendlyByteBuf, PacketPlayOutEntityMetadata> a = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, PacketPlayOutEntityMetadata packet) {
            buffer.writeVarInt(packet.id);
            for (DataWatcher.c<?> value : packet.packedItems) value.write(buffer);
            buffer.writeByte(0xFF);
        }

        @Override
        public PacketPlayOutEntityMetadata decode(RegistryFriendlyByteBuf buffer) {
            // The server's codec decodes entity data; only this stub refuses.
            throw new UnsupportedOperationException("The server only sends entity data");
        }
    };

    private final int id;
    private final List<DataWatcher.c<?>> packedItems;

    public PacketPlayOutEntityMetadata(int id, List<DataWatcher.c<?>> packedItems) {
        this.id = id;
        this.packedItems = new ArrayList<>(packedItems);
    }

    public int getId() {
        return id;
    }

    public List<DataWatcher.c<?>> e() {
        return packedItems;
    }

    @Override
    public String toString() {
        return "EntityData{id=" + id + ", " + packedItems.stream().map(String::valueOf).collect(Collectors.joining(", ")) + "}";
    }
}
