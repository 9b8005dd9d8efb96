/*
 * Ties NPCs to world events, passing the world's name to the entity manager on each load and
 * unload.
 */
package com.lorvelio.servernpc.listeners.server;

import com.lorvelio.servernpc.ServerNPC;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Loads the NPCs of a world when it loads, and unloads them with it.
 */
public class WorldListener implements Listener {

    private final ServerNPC plugin;

    public WorldListener(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // Worlds are matched by name only, so a world unloaded and loaded again under the same
        // name gets its NPCs back.
        plugin.getEntityManager().loadWorld(event.getWorld().getName());
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        plugin.getEntityManager().unloadWorld(event.getWorld().getName());
    }
}
