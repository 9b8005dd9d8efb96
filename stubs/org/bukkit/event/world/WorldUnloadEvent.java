// Stand-in for the Bukkit API of a 1.20.6 server: called when a world is about to unload.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable here, unlike Bukkit's.
 */
public class WorldUnloadEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final World world;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
