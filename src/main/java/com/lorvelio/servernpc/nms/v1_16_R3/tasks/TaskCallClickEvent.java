/*
 * Runs one NPC click. It first clears the clicking player's entry in the listener's delay map,
 * then fires the stored NPCInteractEvent through Bukkit only if the player is in the NPC's world
 * and close to it.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.tasks;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_16_R3.listeners.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {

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

        listener.getDelay().remove(whoClicked.getUniqueId());

        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) {
            return;
        }

        // Comparing squared distance avoids a square root. The limit of 32 allows about 5.66
        // blocks: a player 5 blocks away (25) fires the event, but one 6 blocks away (36) does
        // not.
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) > 32) {
            return;
        }

        Bukkit.getPluginManager().callEvent(eventToCall);
    }
}
