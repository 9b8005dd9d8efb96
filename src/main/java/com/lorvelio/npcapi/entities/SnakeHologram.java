/*
 * Defines the contract a hologram backend meets: spawn at a location raised by a height, change
 * its lines, reload, clone and delete.
 */
package com.lorvelio.npcapi.entities;

import java.util.List;

import org.bukkit.Location;

public interface SnakeHologram extends Cloneable {
    void spawn();

    Location getLocation();

    void setLocation(Location location);

    List<String> getLines();

    void setLines(List<String> lines);

    double getHeight();

    void setHeight(double height);

    void reload();

    SnakeHologram clone();

    void delete();
}
