/*
 * Adapts a Holograms plugin hologram to SnakeHologram. spawn builds a new Hologram named after the
 * NPC, raised by height. It parses each line through the plugin, registers the hologram as active
 * and shows it. reload fully tears that down and spawns again. delete despawns and unregisters.
 */
package com.lorvelio.servernpc.Holograms.Engines;

import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.sainttx.holograms.api.Hologram;
import com.sainttx.holograms.api.HologramPlugin;

import java.util.List;

import lombok.Data;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

@Data
public class SaintHolograms implements SnakeHologram{

    private ServerNPC plugin;
    private String name;
    private List<String> lines;
    private Location location;
    private double height;
    private Hologram hologram;

    public SaintHolograms(ServerNPC plugin, String name, Location location, double height, List<String> lines) {
        this.plugin = plugin;
        this.name = name;
        this.lines = lines;
        this.location = location;
        this.height = height;
    }

    @Override
    public void spawn() {
        // The Holograms plugin instance is looked up on each call and is not stored in a field.
        HologramPlugin hologramPlugin = JavaPlugin.getPlugin(HologramPlugin.class);
        Location location = this.location.clone();
        location.add(new Vector(0, height, 0));
        this.hologram = new Hologram(this.name, location, false);
        // Each line is parsed by the Holograms plugin against this hologram and added in list
        // order.
        lines.forEach(s -> this.hologram.addLine(hologramPlugin.parseLine(this.hologram, s)));
        // The hologram is registered as active with the manager before it is spawned.
        hologramPlugin.getHologramManager().addActiveHologram(this.hologram);
        this.hologram.spawn();
    }

    @Override
    public void reload() {
        // If spawn never ran, reload just spawns.
        if (hologram == null) {
            spawn();
            return;
        }
        HologramPlugin hologramPlugin = JavaPlugin.getPlugin(HologramPlugin.class);
        // Teardown runs before the fresh spawn: despawn, clear the lines, then unregister. This
        // keeps a stale copy out of the manager.
        this.hologram.despawn();
        this.hologram.getLines().clear();
        hologramPlugin.getHologramManager().removeActiveHologram(this.hologram);
        this.hologram = null;
        spawn();

    }

    @Override
    public SaintHolograms clone() {
        try {
            // The clone is shallow, so it shares the live Hologram and the lines list.
            return (SaintHolograms) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void delete() {
        // The display is despawned and unregistered only if it was spawned. The fields are cleared
        // either way.
        this.location = null;
        this.lines = null;
        this.plugin = null;
        if(hologram != null) {
            hologram.despawn();
            JavaPlugin.getPlugin(HologramPlugin.class).getHologramManager().removeActiveHologram(hologram);
            hologram = null;
        }
    }
}
