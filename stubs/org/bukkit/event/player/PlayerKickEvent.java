// Stand-in for the Bukkit API of a 1.20.6 server: called when a player is kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable, unlike Bukkit's.
 */
public class PlayerKickEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();

    public PlayerKickEvent(Player who) {
        super(who);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
