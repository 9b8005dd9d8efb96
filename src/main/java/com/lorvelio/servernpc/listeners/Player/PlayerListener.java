package com.lorvelio.servernpc.listeners.Player;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * A player who leaves is taken off the NPCs shown to them.
 */
public class PlayerListener implements Listener {

    private final ServerNPC plugin;

    public PlayerListener(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        for (SnakeNPC npc : plugin.getEntityManager().getRawEntities()) {
            npc.getRendered().remove(event.getPlayer().getUniqueId());
        }
    }
}
