// Stand-in for the internals of a 1.20.6 server: the index and kind of one watched value.
package net.minecraft.network.syncher;

public class DataWatcherObject<T> {

    private final int id;
    private final DataWatcherSerializer<T> serializer;

    public DataWatcherObject(int id, DataWatcherSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int getId() {
        return id;
    }

    public DataWatcherSerializer<T> getSerializer() {
        return serializer;
    }
}
