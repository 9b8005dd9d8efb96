package com.lorvelio.servernpc.API;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.LocationSetting;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.entities.entities.NPCHuman;

import java.io.IOException;
import java.util.ArrayList;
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
     * The overload with a SkinData wears that skin, so no skin lookup is needed. The NPC is not
     * saved to a file; it is shown to players as any loaded NPC is.
     */
    public SnakeNPC createNPC(String npcName, UUID uuid, NPCSettings settings, SkinData skinData, Location location, SnakeHologram hologram){
        settings.setFileName(npcName);
        settings.setUniqueId(uuid);
        settings.setLocation(new LocationSetting(location));
        settings.setHologram(hologram);
        NPCHuman npc = new NPCHuman(plugin, settings, skinData);
        plugin.getEntityManager().getEntities().put(npcName, npc);
        return npc;
    }

    /**
     * The overload with a String source takes its skin from that name (or MineSkin id), through
     * the skin cache or the skin web APIs, on the calling thread.
     */
    public SnakeNPC createNPC(String npcName, UUID uuid, NPCSettings settings, String nickSource, Location location, SnakeHologram hologram){
        SkinData skinData;
        try {
            skinData = plugin.getCallManager().getSkin(nickSource);
        } catch (IOException ex) {
            skinData = new SkinData();
        }
        return createNPC(npcName, uuid, settings, skinData, location, hologram);
    }

    public List<SnakeNPC> getNPCSAtLocation(Location location){
        // Matches with Location.equals, so world, coordinates, yaw and pitch must all be
        // identical; a location that is merely close matches nothing.
        return plugin.getEntityManager().getRawEntities().stream().filter(npc -> npc.getLocation().equals(location)).collect(Collectors.toList());
    }

    public List<SnakeNPC> getNPCList(){
        // A copy of the loaded NPCs; changing it changes nothing in the manager.
        return new ArrayList<>(plugin.getEntityManager().getRawEntities());
    }

}
