// Stand-in for the internals of a 1.20.6 server: how one kind of watched value is written.
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;

import net.minecraft.network.PacketDataSerializer;

public class DataWatcherSerializer<T> {

    private final int id;
    private final BiConsumer<PacketDataSerializer, T> writer;

    DataWatcherSerializer(int id, BiConsumer<PacketDataSerializer, T> writer) {
        this.id = id;
        this.writer = writer;
    }

    public int getId() {
        return id;
    }

    public void write(PacketDataSerializer buffer, T value) {
        writer.accept(buffer, value);
    }
}
