/*
 * Backs an NPC's floating text with a CMI hologram named "npc_" plus the id, placed height blocks
 * above the stored location. spawn looks the name up in CMI's hologram manager and builds,
 * registers and persists a new hologram only when none exists. reload and setLines then act on
 * that cached handle, and delete either removes it or leaves it with CMI before clearing every
 * field. Lombok generates accessors, equality and toString, with no getter or setter for plugin.
 */
package com.lorvelio.servernpc.holograms.impl.cmi;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Modules.Holograms.CMIHologram;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import net.Zrips.CMILib.Container.CMILocation;

import org.bukkit.Location;
import org.bukkit.util.Vector;

@Data
@EqualsAndHashCode
@ToString
public class CMIHologramImpl implements SnakeHologram {

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private ServerNPC plugin;
    private String name;
    private List<String> lines;
    private Location location;
    private double height;

    private CMIHologram hologram;

    /**
     * The id only feeds the name, so id "guard" gives "npc_guard"; the list and location are
     * stored as passed, not copied.
     */
    public CMIHologramImpl(final ServerNPC plugin, final String id, final Location location, final double height, final List<String> lines) {
         this.plugin = plugin;
         this.name = "npc_" + id;
         this.location = location;
         this.height = height;
         this.lines = lines;
    }

    @Override
    public void spawn() {
        // Cloning leaves the stored location unshifted; with y 64 and height 2.5 the hologram sits
        // at y 66.5.
        final CMILocation cmiLocation = (new CMILocation(location.clone()));
        cmiLocation.add(new Vector(0, height, 0));

        // Reusing a hologram already known by this name stops repeated spawns from registering
        // duplicates; a reused one keeps its own lines and position.
        hologram = CMI.getInstance().getHologramManager().getByName(name);

        if (hologram == null) {
            this.hologram = new CMIHologram(name, cmiLocation);
            hologram.setLines(lines);
            CMI.getInstance().getHologramManager().addHologram(hologram);
            hologram.makePersistent();
        }

        if (hologram == null) {
            throw new NullPointerException("CMI API is not been hooked and the hologram is null");
        }

        hologram.update();
    }

    @Override
    public void reload() {
        // If the hologram is null, we create it
        if (hologram == null) {
            spawn();
            return;
        }

        final CMILocation cmiLocation = (new CMILocation(location.clone()));
        cmiLocation.add(new Vector(0, height, 0));

        // Applies any change to location or height made through the setters to the live hologram
        // before refresh.
        hologram.setLoc(cmiLocation);
        hologram.refresh();
    }

    @Override
    public void setLines(List<String> lines) {
        hologram.setLines(lines);
        this.lines = lines;
    }

    @Override
    public CMIHologramImpl clone() {
        try {
            return  (CMIHologramImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void delete() {
        if (hologram != null) {
            // Keep the hologram when it's persistent
            if (!hologram.isSaveToFile()) {
                hologram.remove();
            }
        }

        // After this, spawn and reload would dereference the null location, so the instance is not
        // meant to be reused.
        hologram = null;
        plugin = null;
        lines = null;
        location = null;
        name = null;
    }
}
