package com.lorvelio.npcapi.events;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.skins.SkinData;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called when an NPC's player profile is about to be sent to a player; a handler that sets skin
 * data gives that player this skin. With none set the NPC keeps its own.
 */
public class NPCSkinRequestEvent extends Event {

    /**
     * This must be the list that both getHandlers() and getHandlerList() return.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final SnakeNPC snakeNPC;
    /**
     * Null until a handler sets it. A handler that runs later overwrites the value an earlier one
     * set.
     */
    private SkinData skinData;

    /**
     * This is a synchronous event, so it must be fired on the main thread.
     */
    public NPCSkinRequestEvent(Player player, SnakeNPC snakeNPC) {
        this.player = player;
        this.snakeNPC = snakeNPC;
    }

    public Player getPlayer() {
        return player;
    }

    public SnakeNPC getSnakeNPC() {
        return snakeNPC;
    }

    public SkinData getSkinData() {
        return skinData;
    }

    public void setSkinData(SkinData skinData) {
        this.skinData = skinData;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
