// Stand-in for the internals of a 1.20.6 server (ServerPlayerGameMode): b() is the player's game
// mode.
package net.minecraft.server.level;

import net.minecraft.world.level.EnumGamemode;

public class PlayerInteractManager {

    public EnumGamemode b() {
        // Always the default mode here, not the player's current one.
        return EnumGamemode.e;
    }
}
