/*
 * Bukkit event carrying a player and an NPC, with its own static handler list.
 */
package com.lorvelio.servernpc.Events;

import com.lorvelio.servernpc.NPC.SnakeNPC;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class NPCDespawnEvent
        extends NPCEvent {
    /**
     * Bukkit finds listeners through the static getHandlerList, so both accessors must return this
     * one per-class list.
     */
    private static final HandlerList handlers = new HandlerList();

    public NPCDespawnEvent(Player who, SnakeNPC npc) {
        super(who, npc);
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @NotNull
    public HandlerList getHandlers() {
        return handlers;
    }
}
