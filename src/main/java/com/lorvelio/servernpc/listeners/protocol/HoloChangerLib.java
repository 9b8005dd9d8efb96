/*
 * Rewrites entity-metadata packets for hologram entities so that each receiving player sees
 * placeholders filled in for themselves. The adapter passes a packet through untouched unless
 * placeholder support is on, the server version is not one of the listed ones, and HologramsTask
 * tracks the packet's entity id. It then deep-clones the packet, runs each metadata entry at index
 * 2 through PAPI for the receiving player, and swaps the clone into the event. Because only the
 * clone is edited, the packet object the server built is left as it was.
 */
package com.lorvelio.servernpc.listeners.protocol;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.tasks.HologramsTask;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.hooks.PAPI;
import com.lorvelio.servernpc.utils.protocollibwrapper.WrapperPlayServerEntityMetadata;

import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;

public class HoloChangerLib extends PacketAdapter {

    public HoloChangerLib(final ServerNPC plugin, final ListenerPriority listenerPriority) {
        // Only ENTITY_METADATA packets reach this adapter; the type check in onPacketSending
        // repeats that filter.
        super(plugin, listenerPriority, PacketType.Play.Server.ENTITY_METADATA);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        if (event.getPacketType() != PacketType.Play.Server.ENTITY_METADATA) return;
        if (!Statics.placeholderApi) return;
        if (Statics.version.contains("v1_19_R2") || Statics.version.contains("v1_19_R3") || Statics.version.contains("v1_20_R1")
                || Statics.version.contains("v1_20_R2"))
            return;
        Player player = event.getPlayer();
        if (player == null) return;
        PacketContainer packet = event.getPacket();
        // Integer field 0 holds the entity id, which is checked against the hologram ids.
        if (packet == null || packet.getIntegers().read(0) == null) return;
        if (!HologramsTask.containsID(packet.getIntegers().read(0))) return;

        WrapperPlayServerEntityMetadata wrapper = new WrapperPlayServerEntityMetadata(packet.deepClone());
        List<WrappedWatchableObject> objects = wrapper.getMetadata();
        if (objects == null) return;
        for (WrappedWatchableObject object : objects) {
            // Only entry index 2 is rewritten; handleObjects accepts its value either as an
            // Optional chat component or as a plain String.
            if (object.getIndex() == 2) {
                handleObjects(object, event.getPlayer());
            }
        }
        event.setPacket(wrapper.getHandle());
    }

    /**
     * Unwraps the value to text, which is the component's JSON for the Optional form. PAPI then
     * fills the placeholders for this player, and the result is written back in the same shape it
     * came in. An empty Optional is left unchanged.
     */
    private void handleObjects(WrappedWatchableObject watchableObject, Player player) {
        if (watchableObject == null) return;
        Object value = watchableObject.getValue();
        boolean isOptional = watchableObject.getValue() instanceof Optional;
        String stringValue;
        if (isOptional) {
            Optional<?> chat = (Optional<?>) value;
            if (!chat.isPresent()) return;
            WrappedChatComponent chatComponent = WrappedChatComponent.fromHandle(chat.get());
            stringValue = chatComponent.getJson();
        } else {
            stringValue = (String) value;
        }

        String replacement = new PAPI().build(player, stringValue);
        if (isOptional) {
            watchableObject.setValue(Optional.of(WrappedChatComponent.fromJson(replacement).getHandle()));
        } else {
            watchableObject.setValue(replacement);
        }
    }

}
