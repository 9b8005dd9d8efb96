/*
 * Fires the prepared NPCInteractEvent when the task runs, but only if the clicker shares the NPC's
 * world and stands within range; the clicker's entry in the listener's delay map is cleared first.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.task;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_18_R2.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {

    /**
     * Scratch location that getLocation fills in place, shared by every task instance instead of
     * allocating one per click.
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

        // Cleared before the checks so the delay entry goes away even when no event fires.
        listener.getDelay().remove(whoClicked.getUniqueId());

        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) return;

        // A squared limit of 32 is a radius of about 5.66 blocks; standing 4 blocks east and 4
        // north at equal height gives exactly 32 and still passes.
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) <= 32) {
            Bukkit.getPluginManager().callEvent(eventToCall);
        }
    }
}
