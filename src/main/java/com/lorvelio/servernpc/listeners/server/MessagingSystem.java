/*
 * Sends plugin messages on the "servernpc:main" channel, tagged with a subchannel and a player
 * name. The constructor registers the outgoing "BungeeCord" and "servernpc:main" channels. Those
 * registrations must be in place before sendMessage is called.
 */
package com.lorvelio.servernpc.listeners.server;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.enums.SubChannel;

import org.bukkit.entity.Player;

public class MessagingSystem {

    private final ServerNPC plugin;

    public MessagingSystem(ServerNPC plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "servernpc:main");
    }

    /**
     * The payload is written in a fixed order: the silent flag, the subchannel name, the player
     * name, then the message. The receiver must read the fields in that same order. An offline
     * player is logged and nothing is sent.
     */
    public void sendMessage(final Player player, final boolean silent, final SubChannel channel, final String message) {
        if (!player.isOnline()) {
            Console.debug("Player is not online to send message", player.getName());
            return;
        }
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeBoolean(silent);
        out.writeUTF(channel.getName());
        out.writeUTF(player.getName()); // Player Name
        out.writeUTF(message);
        // The target player is carried inside the payload, because the send is made at server
        // level.
        plugin.getServer().sendPluginMessage(plugin, "servernpc:main", out.toByteArray());
    }

}
