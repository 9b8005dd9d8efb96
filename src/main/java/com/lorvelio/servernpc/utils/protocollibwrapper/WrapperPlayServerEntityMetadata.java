package com.lorvelio.servernpc.utils.protocollibwrapper;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import java.util.List;

/**
 * Typed access to an entity metadata packet through ProtocolLib.
 */
public class WrapperPlayServerEntityMetadata {

    private final PacketContainer handle;

    public WrapperPlayServerEntityMetadata(PacketContainer packet) {
        this.handle = packet;
    }

    /**
     * The wrapped packet itself, so changes made through it are in what is sent.
     */
    public PacketContainer getHandle() {
        return handle;
    }

    /**
     * The packet's watched values, which can be changed in place.
     */
    public List<WrappedWatchableObject> getMetadata() {
        // Index 0 is the packet's first watchable-collection field.
        return handle.getWatchableCollectionModifier().read(0);
    }
}
