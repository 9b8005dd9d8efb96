/*
 * On each run, every NPC turns toward the nearest player in its world when that player is within
 * both its look range and the server view distance. Otherwise it goes back to its default facing
 * if look-close is enabled. Only the single closest player is considered per NPC per run.
 */
package com.lorvelio.servernpc.tasks;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;

import java.util.Comparator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class NPCLookCloseTask implements Runnable {

    private final ServerNPC plugin;

    public NPCLookCloseTask(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Iterates a copy so NPCs added or removed during the run do not break the loop.
        for (SnakeNPC npc : Lists.newArrayList(plugin.getEntityManager().getRawEntities())) {
            if (npc == null || npc.getWorld() == null) continue;
            Player player = getClosestPlayer(npc.getLocation());
            if (player == null) continue;
            if (npc.getWorld().equals(player.getWorld())) {
                lookLogic(npc, player);
            }
        }
    }

    private void lookLogic(SnakeNPC entity, Player player) {
        double range = entity.getSettings().getLookSettings().getLookRange();
        double dis = player.getLocation().distanceSquared(entity.getLocation());
        // The view distance is in chunks; shifting by 4 gives blocks. For example, 10 chunks is
        // 160 blocks, compared as 25600 squared.
        int viewDis = (Bukkit.getViewDistance() << 4);
        // Both sides are squared to avoid a square root. For example, range 5 gives 25, and a
        // player 4 blocks away (16) can be looked at.
        boolean canLook = (dis <= range * range && dis <= viewDis * viewDis);

        // Players the NPC is not rendered to get no look packets.
        if (!entity.getRendered().contains(player.getUniqueId())) return;

        if (canLook) {
            entity.lookAt(player);
        } else if (entity.getSettings().getLookSettings().isLookClose()) {
            entity.setDefaultLooking(player);
        }

    }

    public Player getClosestPlayer(final Location location)
    {
        if (location.getWorld() == null)
        {
            return null;
        }
        // Returns null for a location with no world or a world with no players.
        return location.getWorld().getPlayers().stream().min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(location))).orElse(null);
    }

}
