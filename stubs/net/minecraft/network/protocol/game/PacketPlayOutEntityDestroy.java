// Stand-in for the internals of a 1.20.6 server: removes entities from the client.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet<PacketListenerPlayOut> {

    private final int[] ids;

    public PacketPlayOutEntityDestroy(int... ids) {
        this.ids = ids.clone();
    }

    public int[] getIds() {
        return ids.clone();
    }

    @Override
    public String toString() {
        return "DestroyEntities{ids=" + Arrays.toString(ids) + "}";
    }
}
