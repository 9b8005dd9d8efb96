// Stand-in for the Bukkit API of a 1.20.6 server: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    Location getLocation();

    /**
     * Fills the given location with this entity's position and returns it.
     */
    Location getLocation(Location location);

    World getWorld();

    void setGlowing(boolean glowing);

    boolean isGlowing();

    void remove();
}
