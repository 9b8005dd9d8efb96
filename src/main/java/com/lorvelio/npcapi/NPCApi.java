package com.lorvelio.npcapi;

import com.lorvelio.npcapi.entities.SnakeNPC;

import java.util.Iterator;

import org.bukkit.World;

/**
 * Looks up the loaded NPCs and holograms for the server adapters.
 */
public interface NPCApi {

    /**
     * Whether an entity id belongs to one of the plug-in's hologram lines.
     */
    boolean isHologram(int entityID);

    /**
     * ServerNPC matches NPCs by the world's name, not by the World object.
     */
    Iterator<SnakeNPC> iterateNPCFromWorld(World world);
}
