/*
 * Runnable that clears the clicking player's entry in the listener's delay map, then fires the NPC
 * interact event through Bukkit's plugin manager, but only when the player is in the NPC's world
 * and close enough to it.
 */
package com.lorvelio.servernpc.nms.v1_12_R1.tasks;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_12_R1.listeners.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {
    /**
     * getLocation(Location) copies the player's position into this one shared object instead of
     * allocating a new Location on each run.
     */
    private final static Location playerLocation = new Location(null,0,0,0);
    private final NPCInteractEvent eventToCall;
    private final SnakePacketListener listener;

    public TaskCallClickEvent(NPCInteractEvent eventToCall, SnakePacketListener listener) {
        this.eventToCall = eventToCall;
        this.listener = listener;
    }

    @Override
    public void run() {
        Player whoClicked = eventToCall.getWhoClicked();
        // The delay entry is removed before the checks, so it is cleared even when the event is
        // dropped.
        listener.getDelay().remove(whoClicked.getUniqueId());

        if (!Objects.equals(whoClicked.getWorld(),eventToCall.getSnakeNPC().getWorld())) return;
        // A squared distance above 32 means farther than sqrt(32), about 5.66 blocks.
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) > 32) return;
        Bukkit.getPluginManager().callEvent(eventToCall);
    }
}
