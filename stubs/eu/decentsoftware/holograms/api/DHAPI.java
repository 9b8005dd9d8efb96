// Stand-in for the DecentHolograms plug-in's API: creates and finds its holograms by name.
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class DHAPI {

    public static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    public static Hologram getHologram(String name) {
        return HOLOGRAMS.get(name);
    }

    /**
     * saveToFile is ignored here; DecentHolograms writes the hologram to a file when it is true.
     */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) throw new IllegalArgumentException("Hologram " + name + " already exists");
        Hologram hologram = new Hologram(name, location, lines);
        HOLOGRAMS.put(name, hologram);
        return hologram;
    }

    public static void setHologramLines(Hologram hologram, List<String> lines) {
        hologram.setLines(lines);
    }
}
