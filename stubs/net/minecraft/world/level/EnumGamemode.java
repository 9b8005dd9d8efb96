// Stand-in for the internals of a 1.20.6 server (GameType): survival, creative, adventure,
// spectator; e is the default mode.
package net.minecraft.world.level;

public enum EnumGamemode {
    a, b, c, d;

    public static final EnumGamemode e = a;
}
