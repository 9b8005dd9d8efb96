// Stand-in for the DecentHolograms plug-in's API: a hologram it keeps by name, with its location
// and lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class Hologram {

    private final String name;
    private Location location;
    private List<String> lines;
    private boolean shown = true;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location;
        this.lines = new ArrayList<>(lines);
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = new ArrayList<>(lines);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Hides it from every viewer.
     */
    public void destroy() {
        shown = false;
    }

    /**
     * Only drops the name from the registry here; DecentHolograms' delete also removes the
     * hologram's saved file.
     */
    public void delete() {
        shown = false;
        eu.decentsoftware.holograms.api.DHAPI.HOLOGRAMS.remove(name);
    }
}
