package com.lorvelio.servernpc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
        // Any extra plug-ins to load are passed on.
        server.start(plugins);
        return server;
    }

    /**
     * Writes an NPC file as the plug-in keeps them, standing at x, 64, z in the world given; extra
     * holds more keys of its "NPC" section, each line indented by two spaces. Its location is
     * marked as a Bukkit location, as older files are, for the plug-in to rewrite.
     */
    public static void npcFile(File folder, String name, String skin, String world, double x, double z, String extra) throws IOException {
        // The file name is lower-cased while the names inside keep their case, so "Guard" is
        // stored in guard.yml.
        File file = new File(folder, "plugins/ServerNPC/Database/" + name.toLowerCase() + ".yml");
        file.getParentFile().mkdirs();
        // The UUID comes from the name's bytes, so the same name gives the same UUID on every run.
        Files.writeString(file.toPath(), "NPC:\n  ==: com.lorvelio.npcapi.settings.NPCSettings\n  File Name: " + name
                + "\n  Display Name: " + name + "\n  UUID: " + java.util.UUID.nameUUIDFromBytes(name.getBytes()) + "\n  Skin: " + skin
                + "\n  Location:\n    ==: org.bukkit.Location\n    world: " + world
                + "\n    x: " + x + "\n    y: 64.0\n    z: " + z + "\n    yaw: 0.0\n    pitch: 0.0\n" + extra);
    }

    /**
     * The packets the console printed for a player's client since the given output line.
     */
    public static List<String> packets(CraftServer server, String player, int from) {
        // from is an index into the output lines; take getOutput().size() before acting to get
        // only later packets.
        List<String> output = server.getOutput();
        return output.subList(from, output.size()).stream().filter(line -> line.startsWith("[" + player + "] <- "))
                .map(line -> line.substring(player.length() + 6)).collect(Collectors.toList());
    }
}
