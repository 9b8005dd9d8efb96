// Stand-in for the internals of a 1.20.6 server: the client side of the play protocol.
package net.minecraft.network.protocol.game;

public interface PacketListenerPlayOut {
}
