/*
 * Carries one click on an NPC to Bukkit listeners: the player who clicked, whether it was a left
 * or right click, and the NPC clicked. All three are fixed when the event is built.
 */
package com.lorvelio.npcapi.events;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called on the main thread when a player clicks an NPC that is shown to them.
 */
public class NPCInteractEvent extends Event {

    /**
     * One list is shared by every instance; Bukkit finds it through the static getHandlerList when
     * listeners register for this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player whoClicked;
    private final ClickType clickType;
    private final SnakeNPC snakeNPC;

    public NPCInteractEvent(Player whoClicked, ClickType clickType, SnakeNPC snakeNPC) {
        this.whoClicked = whoClicked;
        this.clickType = clickType;
        this.snakeNPC = snakeNPC;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public SnakeNPC getSnakeNPC() {
        return snakeNPC;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
