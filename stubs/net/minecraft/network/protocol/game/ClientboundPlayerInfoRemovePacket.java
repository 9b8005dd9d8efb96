// Stand-in for the internals of a 1.20.6 server: removes profiles from the client's player list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet<PacketListenerPlayOut> {

    private final List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
        this.profileIds = List.copyOf(profileIds);
    }

    @Override
    public String toString() {
        return "PlayerInfoRemove{profiles=" + profileIds + "}";
    }
}
