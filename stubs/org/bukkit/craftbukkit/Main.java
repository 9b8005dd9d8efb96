// Stand-in for the console of a 1.20.6 server: starts the stand-in server in the current folder
// with this plug-in, and the stand-ins of other plug-ins named as arguments (PlaceholderAPI,
// DecentHolograms, CMI, ...), and reads lines from standard input:
//   npc ...                        a console command
//   join NAME [admin]              a player joins the default world at its spawn
//   quit NAME                      the player leaves
//   NAME: /command args            the player runs a command
//   NAME: text                     the player's chat
//   NAME tp X Y Z [YAW PITCH] [WORLD]  moves the player
//   NAME interact ENTITY_ID [attack]   the client's use-entity packet
//   world load NAME, world unload NAME
//   plugins A,B                    loads and enables the stand-ins of those plug-ins
//   stop                           disables the plug-in and exits
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.craftbukkit.v1_20_R4.CraftServer;

public class Main {

    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer(new File("."), System.out);
        server.start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.execute(line);
        }
        if (server.isRunning()) server.execute("stop");
        System.exit(0);
    }
}
