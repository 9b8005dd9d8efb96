/*
 * Runnable that prunes expired entries from the shared Statics.coolClick cooldown map. For every
 * NPC paired with every online player, it builds a CDPlayer key and drops that entry once the
 * NPC's click cooldown has elapsed, then logs how many entries went.
 */
package com.lorvelio.servernpc.Tasks;

import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Player.Utilities.CDPlayer;
import com.lorvelio.servernpc.Utils.Statics;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@SuppressWarnings("ALL")
public class CooldownLeaks implements Runnable {
    private ServerNPC plugin;

    public CooldownLeaks(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        int size = Statics.coolClick.size();
        for (SnakeNPC npc : this.plugin.getNpcManager().getNpcList()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                handleCooldown(new CDPlayer(player.getUniqueId(), npc.getUuid()), npc.getNpcSettings().getClickCD());
            }
        }
        // The drop in map size across the loops is the removed count, e.g. 10 entries before and 7
        // after gives 3.
        int removed = size - Statics.coolClick.size();
        if (removed > 0) plugin.debug("Successfully removed " + removed + " player(s) from ram. Prevented memory leak.");
    }

    private void handleCooldown(CDPlayer player, int clickCooldown) {
        if (Statics.coolClick.containsKey(player)) {
            long lastClick = Statics.coolClick.get(player);
            // Elapsed time and the click cooldown are compared as milliseconds; an entry exactly
            // at the limit stays.
            if (System.currentTimeMillis() - lastClick > clickCooldown) {
                Statics.coolClick.remove(player);
            }
        }
    }
}
