// Stand-in for the internals of a 1.20.6 server (SynchedEntityData): an entity's watched values
// by index. a(object, value) sets one; c() gives the values that differ from their defaults, as
// packed values (record c: index, serializer, value) for an entity data packet.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.PacketDataSerializer;

public class DataWatcher {

    /**
     * The builder an entity defines its values and their defaults with.
     */
    public static class a {
        final Map<Integer, Object[]> items = new TreeMap<>();

        public <T> a define(DataWatcherObject<T> object, T defaultValue) {
            // Redefining an index overwrites it in this stub; the server's builder throws on a
            // duplicate id.
            items.put(object.getId(), new Object[]{object.getSerializer(), defaultValue, defaultValue});
            return this;
        }

        public DataWatcher build() {
            return new DataWatcher(items);
        }
    }

    public record c<T>(int a, DataWatcherSerializer<T> b, T c) {

        public void write(PacketDataSerializer buffer) {
            buffer.writeByte(a);
            buffer.writeVarInt(b.getId());
            b.write(buffer, c);
        }

        @Override
        public String toString() {
            return a + "=" + c;
        }
    }

    private final Map<Integer, Object[]> items;

    DataWatcher(Map<Integer, Object[]> items) {
        this.items = items;
    }

    public synchronized <T> void a(DataWatcherObject<T> object, T value) {
        Object[] item = items.get(object.getId());
        if (item == null) {
            items.put(object.getId(), new Object[]{object.getSerializer(), null, value});
        } else {
            item[2] = value;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(DataWatcherObject<T> object) {
        Object[] item = items.get(object.getId());
        return item == null ? null : (T) item[2];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized List<c<?>> c() {
        List<c<?>> values = new ArrayList<>();
        items.forEach((index, item) -> {
            if (!Objects.equals(item[1], item[2])) values.add(new c(index, (DataWatcherSerializer) item[0], item[2]));
        });
        return values;
    }
}
