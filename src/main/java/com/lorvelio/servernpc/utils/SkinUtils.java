package com.lorvelio.servernpc.utils;

import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;

import java.io.IOException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class SkinUtils {

    /**
     * Looks the skin up off the main thread, through the skin cache and then the web, and hands
     * the result to the callback on that thread; a failed lookup hands on an empty SkinData.
     */
    public static void getSkin(ServerNPC plugin, String skin, Consumer<SkinData> callback) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            SkinData skinData;
            try {
                skinData = plugin.getCallManager().getSkin(skin);
            } catch (IOException | RuntimeException ex) {
                Console.error("Could not look up the skin " + skin + ": " + ex);
                // Only the name is set, so the callback can still tell which skin failed.
                skinData = new SkinData();
                skinData.setName(skin);
            }
            // The callback runs on the async thread and must schedule back before touching players
            // or worlds.
            callback.accept(skinData);
        });
    }
}
