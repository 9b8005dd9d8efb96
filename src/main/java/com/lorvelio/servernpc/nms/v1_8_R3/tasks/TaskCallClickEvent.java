/*
 * Fires a queued NPC click event after first releasing the clicking player's entry in the
 * listener's delay set. The event fires only when the player and the NPC share a world and are
 * within a squared distance of 32, about 5.66 blocks.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.tasks;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_8_R3.listeners.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {

    /**
     * getLocation fills this shared Location with the player's position on each run.
     */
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
        // The removal happens before the checks, so a rejected click still frees the player for
        // the next one.
        listener.getDelay().remove(whoClicked.getUniqueId());
        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) {
            return;
        }

        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) <= 32) {
            Bukkit.getPluginManager().callEvent(eventToCall);
        }
    }
}
