/*
 * Backs an NPC's floating text with a DecentHolograms hologram named "npc_" plus the id.
 * checkHologram is the shared entry point: it fetches the hologram by name and creates it at
 * location plus height only when none is found. spawn, reload and setLines therefore each resolve
 * the handle again before using it. delete tears down the handle and clears every field.
 */
package com.lorvelio.servernpc.holograms.impl.decent;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.SharkUtils;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Location;
import org.bukkit.util.Vector;

@Data
@EqualsAndHashCode
@ToString
public class DecentHologramImpl implements SnakeHologram {

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private ServerNPC plugin;
    private String name;
    private List<String> lines;
    private Location location;
    private double height;

    private Hologram hologram;

    public DecentHologramImpl(final ServerNPC plugin, final String id, final Location location, final double height, final List<String> lines) {
         this.plugin = plugin;
         this.name = "npc_" + id;
         this.location = location;
         this.height = height;
         this.lines = lines;
    }

    @Override
    public void spawn() {
        checkHologram();
    }

    public void checkHologram() {
        this.hologram = DHAPI.getHologram(name);

        if (hologram != null) {
            return;
        }

        // The copy is shifted instead of the stored location, so repeated creation never keeps
        // raising it.
        final Location clone = SharkUtils.clone(this.location);
        clone.add(new Vector(0, height, 0));

        try {
            // The false flag asks DecentHolograms not to save this hologram to file; if creation
            // throws, the error is only logged and the field stays null.
            this.hologram = DHAPI.createHologram(name, clone, false, lines);
        } catch (Exception e) {
            Console.error("DecentHologram is not working properly, please check the plugin updates.");
        }

    }

    @Override
    public void reload() {
        checkHologram();

        // Unlike lookup by name, this always repositions the hologram and rewrites its lines, so
        // edits to location, height or lines made through the setters take effect here.
        hologram.setLocation(location.clone().add(0, height, 0));
        DHAPI.setHologramLines(hologram, lines);
    }

    @Override
    public void setLines(List<String> lines) {
        checkHologram();

        DHAPI.setHologramLines(hologram, lines);
        this.lines = lines;
    }

    @Override
    public DecentHologramImpl clone() {
        try {
            return  (DecentHologramImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void delete() {
        Console.debug("Deleting hologram: " + name);

        if (hologram != null) {
            hologram.destroy();
            hologram.delete();
        }

        hologram = null;
        plugin = null;
        lines = null;
        location = null;
        name = null;
    }
}
