/*
 * Fires a queued NPC interact event once its checks pass. It first clears the clicking player's
 * entry in the listener's delay map. It then calls the event only when the player is in the NPC's
 * world and within a squared distance of 32 (about 5.66 blocks).
 */
package com.lorvelio.servernpc.nms.v1_20_R1.task;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_20_R1.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {


    /**
     * Scratch location that Player.getLocation(Location) writes into, so each run reuses it
     * instead of allocating a new one.
     */
    private static final Location playerLocation = new Location(
            null,
            0,
            0,
            0
    );

    private final NPCInteractEvent eventToCall;
    private final SnakePacketListener listener;

    public TaskCallClickEvent(
            NPCInteractEvent eventToCall,
            SnakePacketListener listener) {
        this.eventToCall = eventToCall;
        this.listener = listener;
    }

    @Override
    public void run() {
        Player whoClicked = eventToCall.getWhoClicked();
        // The delay entry is cleared before the world and distance checks, so a click that is
        // later ignored still frees the player.
        listener.getDelay().remove(whoClicked.getUniqueId());
        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) {
            return;
        }
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) <= 32.0) {
            Bukkit.getPluginManager().callEvent(eventToCall);
        }
    }
}
