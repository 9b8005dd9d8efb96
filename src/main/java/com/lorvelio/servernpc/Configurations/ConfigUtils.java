/*
 * Writes an NPC's current hologram lines into the NPC settings under its name. @SneakyThrows lets
 * any checked exception from that write escape undeclared.
 */
package com.lorvelio.servernpc.Configurations;

import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;

import lombok.SneakyThrows;

public class ConfigUtils {
    @SneakyThrows
    public static void setHologramConfig(SnakeNPC npc, ServerNPC plugin) {
        plugin.getNpcManager().getSettings().setHologramSettings(npc.getName(), "lines", npc.getHologram().getLines());
    }
}
