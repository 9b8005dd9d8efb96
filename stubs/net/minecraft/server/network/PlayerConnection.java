// Stand-in for the internals of a 1.20.6 server (ServerGamePacketListenerImpl): a player's play
// connection; b(packet) sends a packet.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.server.level.EntityPlayer;

public class PlayerConnection extends ServerCommonPacketListenerImpl {

    private final EntityPlayer player;

    public PlayerConnection(NetworkManager connection, EntityPlayer player) {
        super(connection);
        this.player = player;
        player.c = this;
    }

    public EntityPlayer getPlayer() {
        return player;
    }
}
