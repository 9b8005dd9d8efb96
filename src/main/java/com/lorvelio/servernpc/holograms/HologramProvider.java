package com.lorvelio.servernpc.holograms;

import com.lorvelio.npcapi.entities.SnakeHologram;

import java.util.List;

import org.bukkit.Location;

/**
 * Makes the holograms of one hologram implementation; the plug-in picks one at enable.
 */
public interface HologramProvider {

    /**
     * A new hologram, not yet spawned, whose lines stand the height above the location.
     */
    SnakeHologram createHologram(String id, Location location, double height, List<String> lines);
}
