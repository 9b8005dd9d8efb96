// Stand-in for the internals of a 1.20.6 server: the server end of a client's connection.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;

public class ServerCommonPacketListenerImpl {

    private final NetworkManager connection;

    public ServerCommonPacketListenerImpl(NetworkManager connection) {
        this.connection = connection;
    }

    /**
     * Sends a packet to the client.
     */
    public void b(Packet<?> packet) {
        connection.send(packet);
    }
}
