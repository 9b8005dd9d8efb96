/*
 * Runnable that fires a prepared NPC interaction event. It clears the clicker's entry in the
 * listener's delay map, then fires the event only if the player is in the NPC's world and within a
 * squared distance of 32 (about 5.66 blocks).
 */
package com.lorvelio.servernpc.nms.v1_19_R3.task;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_19_R3.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {

    /**
     * Shared scratch Location that getLocation fills in, so no new Location is allocated on each
     * run.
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
        // The delay entry is cleared before the checks, so clicks that fail the world or range
        // test still reset it.
        listener.getDelay().remove(whoClicked.getUniqueId());

        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) return;
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) <= 32) {
            Bukkit.getPluginManager().callEvent(eventToCall);
        }
    }
}
