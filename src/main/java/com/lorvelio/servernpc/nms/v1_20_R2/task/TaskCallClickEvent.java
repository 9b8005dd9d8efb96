/*
 * Clears the clicker's entry in the listener's delay map, then fires the stored interact event
 * only if the player is still in the NPC's world and close to it.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.task;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_20_R2.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {

    /**
     * Shared buffer that getLocation fills in on each run, so no Location is allocated per click;
     * its null world is overwritten by that call.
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

        // Removed before the checks, so the delay entry is cleared even when the event is not
        // fired.
        listener.getDelay().remove(whoClicked.getUniqueId());

        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) {
            return;
        }

        // Comparing squared distance avoids a square root; a limit of 32 allows about 5.66 blocks.
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) > 32) {
            return;
        }

        Bukkit.getPluginManager().callEvent(eventToCall);
    }
}
