// Stand-in for the internals of a 1.20.6 server: writes a packet's fields to a buffer in wire
// order, and reads them back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {

    void encode(B buffer, V value);

    V decode(B buffer);
}
