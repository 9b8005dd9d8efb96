// Stand-in for the internals of a 1.20.6 server (Level): a world.
package net.minecraft.world.level;

public class World {
}
