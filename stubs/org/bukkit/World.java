// Stand-in for the Bukkit API of a 1.20.6 server: a loaded world.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    List<Player> getPlayers();

    Location getSpawnLocation();

    Entity spawnEntity(Location location, EntityType type);
}
