package com.lorvelio.servernpc;

import java.io.File;

import org.bukkit.craftbukkit.v1_20_R4.CraftServer;

/**
 * Starts the stand-in server with the plug-in in a folder of the test's own.
 */
public final class StandIn {

    private StandIn() {
    }

    public static CraftServer start(File folder, String... plugins) throws Exception {
        CraftServer server = new CraftServer(folder, System.out);
        server.start(plugins);
        return server;
    }
}
