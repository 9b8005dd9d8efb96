/*
 * Creates CMI-backed holograms for NPCs, passing the plugin instance given to the Lombok-generated
 * constructor into each one; a hologram does not exist in CMI until its spawn is called.
 */
package com.lorvelio.servernpc.holograms.impl.cmi;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.holograms.HologramProvider;

import java.util.List;

import lombok.AllArgsConstructor;

import org.bukkit.Location;

@AllArgsConstructor
public class CMIHologramProvider implements HologramProvider {

    private final ServerNPC serverNPC;

    @Override
    public SnakeHologram createHologram(final String id, final Location location, final double height, final List<String> lines) {
        return new CMIHologramImpl(serverNPC, id, location, height, lines);
    }

}
