/*
 * Adapts a CMI hologram to SnakeHologram. The display sits at the stored location raised by
 * height. spawn either adopts an existing CMI hologram with the same name or creates a persistent
 * one. reload moves the current display, or spawns one if none exists yet. delete removes
 * non-persistent holograms and writes the lines of saved ones back to NPC settings.
 */
package com.lorvelio.servernpc.Holograms.Engines;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMILocation;
import com.Zrips.CMI.Modules.Holograms.CMIHologram;
import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;

import java.io.IOException;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Location;
import org.bukkit.util.Vector;

@EqualsAndHashCode
@ToString
public class CMIHolo implements SnakeHologram {

    private ServerNPC plugin;
    @Getter
    @Setter
    private String name;
    @Getter
    private List<String> lines;
    @Getter
    @Setter
    private Location location;
    @Getter
    @Setter
    private double height;
    @Getter
    @Setter
    private CMIHologram hologram;

    public CMIHolo(ServerNPC plugin, String name, Location location, double height, List<String> lines) {
        this.plugin = plugin;
        // The "npc_" prefix is what delete strips off to recover the NPC name. For example,
        // "guard" is stored as "npc_guard".
        this.name = "npc_" + name;
        this.location = location;
        this.height = height;
        this.lines = lines;
    }

    @Override
    public void spawn() {
        // The location is cloned so that adding the height offset never moves the stored location.
        CMILocation cmiLocation = new CMILocation(location.clone());
        cmiLocation.add(new Vector(0, height, 0));
        // An existing hologram with this name is reused as it is. Its lines and position are left
        // untouched, and only update is called.
        if (CMI.getInstance().getHologramManager().getByName(this.name) != null) {
            this.hologram = CMI.getInstance().getHologramManager().getByName(this.name);
        } else {
            hologram = new CMIHologram(this.name, cmiLocation);
            hologram.setLines(lines);
            CMI.getInstance().getHologramManager().addHologram(hologram);
            // New holograms are registered with the manager first and then marked persistent.
            hologram.makePersistent();
        }
        this.hologram.update();
    }

    @Override
    public void reload() {
        // reload only repositions and refreshes. Line changes go through setLines instead.
        if (hologram == null) {
            spawn();
            return;
        }
        CMILocation cmiLocation = new CMILocation(location.clone());
        cmiLocation.add(new Vector(0, height, 0));
        hologram.setLoc(cmiLocation);
        hologram.refresh();
    }

    @Override
    public void setLines(List<String> lines) {
        // hologram must already exist through spawn or reload, because it is written before the
        // field is.
        hologram.setLines(lines);
        this.lines = lines;
    }

    @Override
    public CMIHolo clone() {
        try {
            // The copy is shallow, so it shares the CMIHologram, the lines list and the Location
            // with this object.
            return (CMIHolo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void delete() {
        if (hologram != null) {
            // Holograms not saved to file are removed. Saved ones stay in CMI, and only their
            // lines are stored in the NPC settings.
            if (!hologram.isSaveToFile()) {
                hologram.remove();
            } else {
                try {
                    // name is "npc_" followed by the NPC name
                    plugin.getNpcManager().getSettings().setHologramSettings(name.split("_", 2)[1], "lines", lines);
                } catch (IOException e) {
                    plugin.log("ServerNPC - Error", "An error ocurred trying to save Hologram Lines..");
                    e.printStackTrace();
                    plugin.log("ServerNPC - Error", "Use https://paste.example/ to report this error.");
                }
            }
        }
        // All fields are cleared, so this object cannot be spawned again after delete.
        hologram = null;
        this.plugin = null;
        this.lines = null;
        this.location = null;
        this.name = null;
    }
}
