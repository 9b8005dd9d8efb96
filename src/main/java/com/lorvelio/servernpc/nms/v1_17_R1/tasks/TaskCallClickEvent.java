/*
 * Fires a queued NPC click on the main thread only if the clicker still shares the NPC's world and
 * is within squared distance 32, about 5.66 blocks. The delay entry is cleared first, so the
 * player can click again even when no event fires.
 */
package com.lorvelio.servernpc.nms.v1_17_R1.tasks;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_17_R1.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {

    private final NPCInteractEvent eventToCall;
    private final SnakePacketListener listener;
    /**
     * Reused as the out-parameter of getLocation; its world is overwritten on each call.
     */
    private static final Location playerLocation = new Location(null, 0, 0, 0);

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
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) <= 32) {
            Bukkit.getPluginManager().callEvent(eventToCall);
        }
    }

}
