// Stand-in for the internals of a 1.20.6 server: a packet; its toString lists its fields, which
// is what the console prints when it leaves a player's connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
