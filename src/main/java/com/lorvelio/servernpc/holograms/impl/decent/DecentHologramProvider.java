/*
 * Creates DecentHolograms-backed NPC holograms, handing each one the plugin instance given to the
 * Lombok-generated constructor; nothing appears in game until spawn, setLines or reload runs.
 */
package com.lorvelio.servernpc.holograms.impl.decent;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.holograms.HologramProvider;

import java.util.List;

import lombok.AllArgsConstructor;

import org.bukkit.Location;

@AllArgsConstructor
public class DecentHologramProvider implements HologramProvider {

    private final ServerNPC serverNPC;

    @Override
    public SnakeHologram createHologram(final String id, final Location location, final double height, final List<String> lines) {
        return new DecentHologramImpl(serverNPC, id, location, height, lines);
    }

}
