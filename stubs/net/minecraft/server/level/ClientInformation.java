// Stand-in for the internals of a 1.20.6 server: a client's settings; a() gives the defaults.
package net.minecraft.server.level;

public class ClientInformation {

    public static ClientInformation a() {
        return new ClientInformation();
    }
}
