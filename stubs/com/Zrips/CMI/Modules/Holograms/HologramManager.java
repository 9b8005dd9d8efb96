// Stand-in for the CMI plug-in's API: its holograms by name.
package com.Zrips.CMI.Modules.Holograms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HologramManager {

    private final Map<String, CMIHologram> holograms = new ConcurrentHashMap<>();

    public CMIHologram getByName(String name) {
        return holograms.get(name);
    }

    public void addHologram(CMIHologram hologram) {
        holograms.put(hologram.getName(), hologram);
    }

    public void removeHologram(CMIHologram hologram) {
        holograms.remove(hologram.getName());
    }
}
