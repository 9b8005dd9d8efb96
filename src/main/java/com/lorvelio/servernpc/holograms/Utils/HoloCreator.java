/*
 * Picks one hologram engine and builds a SnakeHologram for the given name, location, height and
 * lines. The Statics flags are checked in a fixed order, so when several are set the earliest
 * wins: Tr, then CMI, then SaintHD, then HD. The built-in CustomHologram is the fallback.
 */
package com.lorvelio.servernpc.Holograms.Utils;

import com.lorvelio.servernpc.Holograms.Engines.CMIHolo;
import com.lorvelio.servernpc.Holograms.Engines.CustomHologram;
import com.lorvelio.servernpc.Holograms.Engines.HolographicsHologram;
import com.lorvelio.servernpc.Holograms.Engines.SaintHolograms;
import com.lorvelio.servernpc.Holograms.Engines.TrHolo;
import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Statics;

import java.util.List;

import org.bukkit.Location;

public class HoloCreator {
    public static SnakeHologram createHolo(ServerNPC plugin, String name, Location loc, double height, List<String> lines) {
        if (Statics.TrActive) {
            return new TrHolo(plugin, name, loc, height, lines);
        } else if (Statics.CMIActive) {
            return new CMIHolo(plugin, name,loc, height, lines);
        } else if (Statics.SaintHDActive) {
            return new SaintHolograms(plugin,name, loc, height, lines);
        } else if (Statics.HDActive) {
            // HolographicsHologram takes no name argument, so the name passed in is dropped on
            // this branch.
            return new HolographicsHologram(plugin, loc, height, lines);
        } else {
            // Only the fallback replaces a zero height, using 2.2; every other engine receives the
            // height exactly as given.
            return new CustomHologram(plugin, name, loc, height == 0 ? 2.2 :height, lines);
        }
    }

}
