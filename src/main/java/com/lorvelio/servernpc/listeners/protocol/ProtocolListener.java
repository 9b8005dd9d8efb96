package com.lorvelio.servernpc.listeners.protocol;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Statics;

import org.bukkit.Bukkit;

public class ProtocolListener {

    private final ServerNPC plugin;

    public ProtocolListener(ServerNPC plugin) {
        this.plugin = plugin;
    }

    public ProtocolListener start() {
        boolean pl = Bukkit.getPluginManager().getPlugin("ProtocolLib") != null;
        if (pl && Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            Statics.protocolLib = true;
            // HIGHEST priority makes this adapter run after lower-priority packet listeners.
            ProtocolLibrary.getProtocolManager().addPacketListener(new HoloChangerLib(plugin, ListenerPriority.HIGHEST));
        }
        return this;
    }

    public void unregister() {
        if (Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            // Removal goes by plugin, so every packet listener this plugin registered is dropped,
            // not just this adapter.
            ProtocolLibrary.getProtocolManager().removePacketListeners(this.plugin);
        }
    }

}
