package com.lorvelio.servernpc.tasks;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.sub.RenderSettings;
import com.lorvelio.servernpc.ServerNPC;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Shows each NPC to the players in its world within its render distance who hold its permission
 * (none is needed while it is "none"), and hides it from the players who no longer do.
 */
public class NPCRenderTask implements Runnable {

    private final ServerNPC plugin;

    public NPCRenderTask(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // A copy, so NPCs added or removed while this runs cannot break the loop.
        for (SnakeNPC npc : Lists.newArrayList(plugin.getEntityManager().getRawEntities())) {
            // Deleted NPCs and those without a world are skipped, so they are neither shown nor
            // hidden here.
            if (npc == null || npc.isDeleted() || npc.getWorld() == null) continue;
            for (Player player : Bukkit.getOnlinePlayers()) {
                boolean see = canSee(npc, player);
                boolean shown = npc.getRendered().contains(player.getUniqueId());
                // Packets go out only when visibility changes, so an unchanged player gets nothing
                // on repeat runs.
                if (see && !shown) {
                    npc.show(player);
                } else if (!see && shown) {
                    npc.hide(player);
                }
            }
        }
    }

    private boolean canSee(SnakeNPC npc, Player player) {
        // The world check comes first because Bukkit refuses to measure distance between worlds.
        if (!Objects.equals(npc.getWorld(), player.getWorld())) return false;
        RenderSettings render = npc.getSettings().getRenderSettings();
        if (!render.getPermission().equalsIgnoreCase("none") && !player.hasPermission(render.getPermission())) return false;
        // Squared values avoid a square root and the edge counts as inside: distance 32 allows up
        // to 1024.
        return player.getLocation().distanceSquared(npc.getLocation()) <= render.getRenderDistance() * render.getRenderDistance();
    }
}
