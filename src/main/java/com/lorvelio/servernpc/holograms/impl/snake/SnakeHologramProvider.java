/*
 * Hands each request to a new, unspawned SnakeHologramImpl bound to the plug-in given at
 * construction.
 */
package com.lorvelio.servernpc.holograms.impl.snake;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.holograms.HologramProvider;

import java.util.List;

import lombok.AllArgsConstructor;

import org.bukkit.Location;

/**
 * Builds the built-in holograms, drawn with armour stands by packets.
 */
@AllArgsConstructor
public class SnakeHologramProvider implements HologramProvider {

    private final ServerNPC serverNPC;

    @Override
    public SnakeHologram createHologram(final String id, final Location location, final double height, final List<String> lines) {
        // The id is not passed on; the hologram knows only its location, height and lines.
        return new SnakeHologramImpl(serverNPC, location, height, lines);
    }

}
