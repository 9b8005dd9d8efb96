package com.lorvelio.servernpc.API;

import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.NPC.NPCs.NPCPlayer;
import com.lorvelio.servernpc.NPC.NPCs.NPCPreSkinned;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.NPC.Utilities.NPCSettings;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Skins.SkinData;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;

/**
 * Thin facade over the plugin's NPC manager for use by other plugins.
 */
public class ServerNPCAPI {

    private ServerNPC plugin;

    public ServerNPCAPI(ServerNPC plugin){
        this.plugin = plugin;
    }

    /**
     * The overload with a SkinData builds an NPCPreSkinned, so no skin lookup is needed.
     */
    public SnakeNPC createNPC(String npcName, UUID uuid, NPCSettings settings, SkinData skinData, Location location, SnakeHologram hologram){
        return new NPCPreSkinned(plugin, npcName, uuid, settings, skinData, location, hologram);
    }

    /**
     * The overload with a String source builds an NPCPlayer, which takes its skin from that name.
     */
    public SnakeNPC createNPC(String npcName, UUID uuid, NPCSettings settings, String nickSource, Location location, SnakeHologram hologram){
        return new NPCPlayer(plugin, npcName, uuid, settings, nickSource, location, hologram);
    }

    public List<SnakeNPC> getNPCSAtLocation(Location location){
        // Matches with Location.equals, so world, coordinates, yaw and pitch must all be
        // identical; a location that is merely close matches nothing.
        return plugin.getNpcManager().getNpcList().stream().filter(npc -> npc.getLocation().equals(location)).collect(Collectors.toList());
    }

    public List<SnakeNPC> getNPCList(){
        // Returns the manager's own list rather than a copy, so changes to it reach the manager.
        return plugin.getNpcManager().getNpcList();
    }

}
