/*
 * Keeps one StaffPlayer per player UUID in a plain HashMap and gives it back only to players
 * holding the admin permission.
 */
package com.lorvelio.servernpc.utils.player;

import com.google.common.collect.Maps;
import com.lorvelio.servernpc.ServerNPC;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class StaffManager {

    private ServerNPC plugin;
    private Map<UUID, StaffPlayer> playerMap;

    public StaffManager(ServerNPC plugin) {
        this.plugin = plugin;
        this.playerMap = Maps.newHashMap();
    }

    public void addPlayer(Player player, boolean force) {

        // Without force nothing is added.
        if (!force) return;

        // An existing entry is kept, so earlier editing state is not reset.
        if (playerMap.containsKey(player.getUniqueId())) {
            return;
        }

        playerMap.put(player.getUniqueId(), new StaffPlayer(player.getUniqueId()));
    }

    public void removePlayer(Player player) {
        playerMap.remove(player.getUniqueId());
    }

    public StaffPlayer getPlayer(Player player) {

        // Returns null for players without permission even when they have an entry, just as for
        // players who were never added.
        if (!player.hasPermission("npc.admin")) {
            return null;
        }

        return playerMap.getOrDefault(player.getUniqueId(), null);
    }

}
