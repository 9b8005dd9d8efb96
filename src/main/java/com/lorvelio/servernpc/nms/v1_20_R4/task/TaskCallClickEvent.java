/*
 * Runs a pending NPC click later: it clears the clicker's entry in the listener's delay map, then
 * fires the interact event through Bukkit only when the player is in the NPC's world and within
 * range.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.task;

import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.nms.v1_20_R4.listener.SnakePacketListener;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TaskCallClickEvent implements Runnable {
    private final NPCInteractEvent eventToCall;
    /**
     * One Location shared by every task and refilled by getLocation on each run, so no new
     * Location is allocated.
     */
    private static final Location playerLocation = new Location(null, 0, 0, 0);
    private final SnakePacketListener listener;

    public TaskCallClickEvent(NPCInteractEvent eventToCall, SnakePacketListener listener) {
        this.eventToCall = eventToCall;
        this.listener = listener;
    }

    @Override
    public void run() {
        Player whoClicked = eventToCall.getWhoClicked();
        // Cleared before the checks, so the entry goes even when the click is dropped.
        listener.getDelay().remove(whoClicked.getUniqueId());
        if (!Objects.equals(whoClicked.getWorld(), eventToCall.getSnakeNPC().getWorld())) {
            return;
        }
        // A squared distance over 32 drops the click: 5 blocks across and 3 up gives 25 + 9 = 34.
        if (whoClicked.getLocation(playerLocation).distanceSquared(eventToCall.getSnakeNPC().getLocation()) > 32) {
            return;
        }
        Bukkit.getPluginManager().callEvent(eventToCall);
    }
}
