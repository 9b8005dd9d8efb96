package com.lorvelio.servernpc;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * The packets the console printed for a player's client since the given output line.
     */
    public static List<String> packets(CraftServer server, String player, int from) {
        List<String> output = server.getOutput();
        return output.subList(from, output.size()).stream().filter(line -> line.startsWith("[" + player + "] <- "))
                .map(line -> line.substring(player.length() + 6)).collect(Collectors.toList());
    }
}
