/*
 * Runs periodically and removes click-cooldown entries whose time has passed from the shared
 * coolClick map. Each online player is checked against each NPC. The task then logs how many
 * entries went and starts the skin cache's auto-update refresh.
 */
package com.lorvelio.servernpc.tasks;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.player.utilities.CDPlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MemoryLeaksTask implements Runnable {

    private final ServerNPC plugin;

    public MemoryLeaksTask(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        int size = Statics.coolClick.size();
        for (SnakeNPC entity : plugin.getEntityManager().getRawEntities()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                handleCountdown(new CDPlayer(player.getUniqueId(), entity.getUUID()), entity.getSettings().getClickCD());
            }
        }

        // The drop in map size is the number removed. For example, 10 entries before and 7 after
        // logs 3.
        int i = size - Statics.coolClick.size();

        if (i > 0) {
            Console.debug("Successfully removed " + i + " player(s) from ram. Prevented memory leak.");
        }

        plugin.getSkinCache().handleUpdates();
    }

    //Method is used to handle countdowns with CDPlayer and delete it after cooldown.
    private void handleCountdown(CDPlayer cdPlayer, int cd) {
        if (Statics.coolClick.containsKey(cdPlayer)) {
            long time = Statics.coolClick.get(cdPlayer);
            // The stored value is the click time in milliseconds, and cd is compared against
            // milliseconds. For example, a click at 1000, now 1600 and cd 500 gives 600 > 500, so
            // the entry is removed.
            if (System.currentTimeMillis() - time > cd) {
                Statics.coolClick.remove(cdPlayer);
            }
        }
    }

}
