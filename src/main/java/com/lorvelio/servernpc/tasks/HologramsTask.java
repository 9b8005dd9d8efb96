/*
 * Keeps a global concurrent set of snake holograms. Each run refreshes the names of every hologram
 * for each online player it is rendered to. containsID checks whether an entity id belongs to any
 * armor stand of those holograms.
 */
package com.lorvelio.servernpc.tasks;

import com.google.common.collect.Sets;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.servernpc.holograms.impl.snake.SnakeHologramImpl;

import java.util.ArrayList;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class HologramsTask implements Runnable {

    public static final Set<SnakeHologramImpl> SNAKE_HOLOGRAMS = Sets.newConcurrentHashSet();

    /**
     * Holograms with no inner hologram or no rendered set are passed over, even though only their
     * armor stands are compared. The break only ends the inner loop, but once the result is true
     * it stays true.
     */
    public static boolean containsID(int id) {
        boolean contains = false;
        for (SnakeHologramImpl hologram : SNAKE_HOLOGRAMS) {
            if (hologram == null) continue;

            if (hologram.getSharkHolo() == null || hologram.getSharkHolo().getRendered() == null) continue;
            for (IArmorStand stand : hologram.getSharkHolo().getArmorStands()) {
                if (stand == null) continue;

                if (stand.getEntityID() == id) {
                    contains = true;
                    break;
                }

            }

        }
        return contains;
    }

    @Override
    public void run() {
        for (SnakeHologramImpl hologram : SNAKE_HOLOGRAMS) {
            if (hologram == null) continue;
            if (hologram.getSharkHolo() == null || hologram.getSharkHolo().getRendered() == null) continue;
            // Copying the rendered set lets updateNames run without disturbing this iteration.
            // Players who are offline resolve to null and are skipped.
            new ArrayList<>(hologram.getSharkHolo().getRendered()).forEach(uuid -> {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null)
                    hologram.getSharkHolo().updateNames(player);
            });
        }
    }
}
