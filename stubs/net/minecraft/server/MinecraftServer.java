// Stand-in for the internals of a 1.20.6 server: the server object entities are created with.
package net.minecraft.server;

public class MinecraftServer {
}
