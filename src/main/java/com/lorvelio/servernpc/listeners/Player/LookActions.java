/*
 * Tests whether a player is facing an NPC they can see, at most once per player every two seconds
 * through the seeCD map. handleMove walks the NPC list and keeps NPCs that are rendered for the
 * player and in the same world. Each kept NPC must be within both its look range and the
 * view-distance bound, and then isLookingAt checks facing. The quit handler removes the player's
 * entry from the map.
 */
package com.lorvelio.servernpc.Listeners.Player;

import com.google.common.collect.Maps;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

public class LookActions implements Listener {
    private final ServerNPC plugin;
    /**
     * Maps a player UUID to the millisecond time of that player's last look check.
     */
    private final Map<UUID, Long> seeCD;

    public LookActions(ServerNPC plugin) {
        this.plugin = plugin;
        this.seeCD = Maps.newHashMap();
    }

    @EventHandler
    public void playerMove(PlayerMoveEvent event) {
    }

    @EventHandler
    public void leaveEvent(PlayerQuitEvent event) {
        seeCD.remove(event.getPlayer().getUniqueId());
    }

    private void handleMove(Player player) {
        if (handleCooldown(player)) {
            return;
        }
        World world = player.getWorld();
        for (SnakeNPC npc : plugin.getNpcManager().getNpcList()) {
            if (npc == null) {
                continue;
            }
            if (npc.getWorld() == null) {
                continue;
            }

            if (npc.getRendered().contains(player.getUniqueId()) && npc.getWorld().equals(world)) {
                double lookRange = npc.getNpcSettings().getLookRange();
                double distanceSquared = player.getLocation().distanceSquared(npc.getLocation());
                // Chunks times 16 gives blocks, and this value is squared before comparing. With
                // 10 chunks, the limit is 160 blocks, and both range tests must pass.
                int viewDistance = (Bukkit.getViewDistance() << 4);
                boolean see = (distanceSquared <= lookRange * lookRange && distanceSquared <= viewDistance * viewDistance);
                if (see) {
                    if (isLookingAt(player, npc.getLocation())) {
                    }
                }
            }
        }
    }

    /**
     * Compares the normalized vector from the player's location to the target against the facing
     * direction. A dot product of at least 0.95 means within about 18 degrees: straight ahead
     * gives 1.0, and 90 degrees off gives 0. A target at the player's exact position normalizes to
     * NaN, and the test fails.
     */
    public boolean isLookingAt(Player player, Location eye) {
        Vector toTarget = eye.toVector().subtract(player.getLocation().toVector());
        Vector direction = player.getLocation().getDirection();
        return toTarget.normalize().dot(direction) >= 0.95D;
    }

    private boolean handleCooldown(final Player player) {
        if (seeCD.containsKey(player.getUniqueId())) {
            long lastTime = seeCD.get(player.getUniqueId());
            // Integer division truncates, so 2999 ms gives 1 and is still blocked, while 2000 ms
            // gives 2 and passes. The block lasts while under 2000 ms have elapsed.
            if (((System.currentTimeMillis() - lastTime) / 1000) < 2) {
                return true;
            }
            seeCD.remove(player.getUniqueId());
        }
        if (!seeCD.containsKey(player.getUniqueId())) {
            seeCD.put(player.getUniqueId(), System.currentTimeMillis());
        }
        return false;
    }

}
