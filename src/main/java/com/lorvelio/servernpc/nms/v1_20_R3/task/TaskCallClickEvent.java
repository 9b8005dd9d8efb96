package com.lorvelio.servernpc.nms.v1_20_R3.task;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_20_R3.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Runs the deferred NPC click: clears the player's pending-click entry, then fires the event only
 * if the player is still in the NPC's world and near it.
 */
public class TaskCallClickEvent implements Runnable {

    // Shared location instance reused for reading the player's position
    private static final Location playerLocation = new Location(null, 0, 0, 0);
    private final NPCInteractEvent eventToCall;
    private final SnakePacketListener listener;

    public TaskCallClickEvent(NPCInteractEvent eventToCall, SnakePacketListener listener) {
        this.eventToCall = eventToCall;
        this.listener = listener;
    }

    @Override
    public void run() {
        Player whoClicked = eventToCall.getWhoClicked();
        // Removed before the world and range checks, so the entry clears even when the event is
        // never fired.
        listener.getDelay().remove(whoClicked.getUniqueId());

        // Skip when the player is in a different world than the NPC
        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) return;

        // Check if the distance is within range before calling the event
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) <= 32) {
            Bukkit.getPluginManager().callEvent(this.eventToCall);
        }
    }
}
