// Stand-in for the internals of a 1.20.6 server: the kinds of watched values; a is a byte.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.network.chat.IChatBaseComponent;

public class DataWatcherRegistry {

    public static final DataWatcherSerializer<Byte> a = new DataWatcherSerializer<>(0, (buffer, value) -> buffer.writeByte(value));
    public static final DataWatcherSerializer<Integer> INT = new DataWatcherSerializer<>(1, (buffer, value) -> buffer.writeVarInt(value));
    public static final DataWatcherSerializer<Float> FLOAT = new DataWatcherSerializer<>(3, (buffer, value) -> buffer.writeFloat(value));
    public static final DataWatcherSerializer<String> STRING = new DataWatcherSerializer<>(4, (buffer, value) -> buffer.writeUtf(value));
    public static final DataWatcherSerializer<Optional<IChatBaseComponent>> OPTIONAL_COMPONENT = new DataWatcherSerializer<>(6, (buffer, value) -> {
        buffer.writeBoolean(value.isPresent());
        // This stub writes only the component's plain text as a string; the server encodes the
        // whole component, styling included.
        value.ifPresent(component -> buffer.writeUtf(component.getString()));
    });
    public static final DataWatcherSerializer<Boolean> BOOLEAN = new DataWatcherSerializer<>(8, (buffer, value) -> buffer.writeBoolean(value));
}
