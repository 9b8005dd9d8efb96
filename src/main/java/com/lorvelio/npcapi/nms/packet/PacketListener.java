package com.lorvelio.npcapi.nms.packet;

import org.bukkit.event.Listener;

/**
 * Reads and rewrites the packets of each player; registered as a listener so it can follow
 * players joining and leaving.
 */
public interface PacketListener extends Listener {
}
