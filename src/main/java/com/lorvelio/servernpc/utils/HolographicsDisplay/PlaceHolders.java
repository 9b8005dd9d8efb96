/*
 * Registers a "{updater}" placeholder with Holographic Displays for the given plugin, with a
 * refresh rate of 1, whose replacer gives the fixed text "&r" on every update.
 */
package com.lorvelio.servernpc.Utils.HolographicsDisplay;

import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import com.gmail.filoghost.holographicdisplays.api.placeholder.PlaceholderReplacer;
import com.lorvelio.servernpc.ServerNPC;

import java.util.Arrays;
import java.util.List;

public class PlaceHolders {


    public void register(ServerNPC plugin) {
        List<String> placeholders = Arrays.asList("§o §r", "§l §r");
        HologramsAPI.registerPlaceholder(plugin, "{updater}", 1, new PlaceholderReplacer() {
            public String update() {
                return "&r";
            }
        });
    }
}
