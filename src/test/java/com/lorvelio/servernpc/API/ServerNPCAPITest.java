/*
 * Checks the public API reached through Main.getAPI(). An NPC created there must reach a joined
 * player's client with the given skin texture and signature. It must be found only at its own
 * location, and it must be listed alongside the NPCs loaded from files.
 */
package com.lorvelio.servernpc.API;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.Main;
import com.lorvelio.servernpc.StandIn;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerNPCAPITest {

    @TempDir
    File folder;
    CraftServer server;

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    @Test
    void aPluginsNpcIsShownFoundAtItsLocationAndListed() throws Exception {
        // The guard file is written before the server starts, so it loads with the plug-in during
        // enable.
        StandIn.npcFile(folder, "guard", "Notch", "world", 30.5, 0.5, "  Holder: true\n");
        server = StandIn.start(folder);
        server.execute("join Steve");
        Location at = new Location(Bukkit.getWorld("world"), 2.5, 64, 0.5, 45, 0);
        UUID uuid = UUID.randomUUID();
        SnakeNPC[] created = new SnakeNPC[1];
        // createNPC runs on the server thread through server.sync, and the one-element array
        // carries its result out of the lambda.
        server.sync(() -> created[0] = Main.getAPI().createNPC("helper", uuid,
                new NPCSettings("helper", "Helper", uuid, "custom", at), new SkinData("VALUE", "SIGNATURE", uuid), at, null));
        // Fifteen ticks give the render task time to send the NPC to the joined player.
        server.awaitTicks(15);

        assertTrue(StandIn.packets(server, "Steve", 0).stream().anyMatch(p -> p.startsWith("PlayerInfoUpdate")
                && p.contains("profile=Helper " + uuid) && p.contains("texture=VALUE, signature=SIGNATURE")));
        assertEquals(List.of(created[0]), Main.getAPI().getNPCSAtLocation(at.clone()));
        // A location only one block further along x finds nothing.
        assertEquals(List.of(), Main.getAPI().getNPCSAtLocation(at.clone().add(1, 0, 0)));
        // The file names are sorted because the test does not rely on the order getNPCList
        // returns.
        assertEquals(List.of("guard", "helper"), Main.getAPI().getNPCList().stream().map(SnakeNPC::getFileName).sorted().collect(Collectors.toList()));
    }
}
