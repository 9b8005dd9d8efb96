// Stand-in for the CMI plug-in's API: a hologram it keeps by name, with its location and lines;
// a persistent one is saved to CMI's own file.
package com.Zrips.CMI.Modules.Holograms;

import com.Zrips.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

import net.Zrips.CMILib.Container.CMILocation;

public class CMIHologram {

    private final String name;
    private CMILocation location;
    private List<String> lines = new ArrayList<>();
    private boolean saveToFile;

    public CMIHologram(String name, CMILocation location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public CMILocation getLoc() {
        return location;
    }

    public void setLoc(CMILocation location) {
        this.location = location;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = new ArrayList<>(lines);
    }

    public void makePersistent() {
        this.saveToFile = true;
    }

    public boolean isSaveToFile() {
        return saveToFile;
    }

    /**
     * Shows its current lines to the players near it.
     */
    public void update() {
    }

    /**
     * Update is empty here; CMI itself redraws the lines for nearby players.
     */
    public void refresh() {
        update();
    }

    public void remove() {
        CMI.getInstance().getHologramManager().removeHologram(this);
    }
}
