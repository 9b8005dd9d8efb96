// Stand-in for the internals of a 1.20.6 server (ServerLevel): a world of the running server.
package net.minecraft.server.level;

import net.minecraft.world.level.World;

public class WorldServer extends World {

    private final String name;

    public WorldServer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
