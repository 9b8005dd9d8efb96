/*
 * Wraps the packet held by a SnakePacket in a ProtocolLib PacketContainer and sends it straight to
 * one player.
 */
package com.lorvelio.servernpc.Utils.Managers;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.lorvelio.servernpc.Packets.SnakePacket;

import org.bukkit.entity.Player;

public class PLibSender {

    public void send(Player player, SnakePacket snakePacket){
        ProtocolLibrary.getProtocolManager().sendServerPacket(player, PacketContainer.fromPacket(snakePacket.getPacket()));
    }

}
