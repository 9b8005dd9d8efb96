/*
 * Checks how NPC skins are looked up and cached. Names, UUIDs and MineSkin ids each resolve
 * through the server's skin API to the textures sent in the NPC's player-info packet, and an
 * unknown name gives no skin. A fetched skin is then answered from memory, and after a restart
 * from its file, without new requests. Expected textures are read from the same skin API, so the
 * tests name skins only by their texture URL constants.
 */
package com.lorvelio.servernpc.skincache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.StandIn;

import java.io.File;
import java.util.List;

import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinCacheTest {

    private static final String NOTCH = "http://textures.minecraft.net/texture/5f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708192a3b4c5d6e7f80";
    private static final String MINESKIN = "http://textures.minecraft.net/texture/c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2";

    @TempDir
    File folder;
    CraftServer server;

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    private String playerInfo(String npc) {
        // Waits up to ten seconds, one tick at a time, for the NPC to appear in the entity
        // manager.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && ServerNPC.getInstance().getEntityManager().getEntities().get(npc) == null) {
            server.awaitTicks(1);
        }
        SnakeNPC snakeNPC = ServerNPC.getInstance().getEntityManager().getEntities().get(npc);
        // Steve is moved next to the NPC so it is sent to him before the packets are searched.
        server.execute("Steve tp " + snakeNPC.getLocation().getX() + " 64 " + snakeNPC.getLocation().getZ());
        server.awaitTicks(15);
        // The space after the name keeps one profile name from matching a longer name that starts
        // with it.
        return StandIn.packets(server, "Steve", 0).stream().filter(p -> p.startsWith("PlayerInfoUpdate") && p.contains("profile=" + npc + " "))
                .findFirst().orElseThrow();
    }

    private String texture(String url) {
        JsonObject textures = server.getSkinApi().textures(url);
        // Builds the text the packet shows for a skin: the value and signature the skin API holds
        // for that URL.
        return "texture=" + textures.get("value").getAsString() + ", signature=" + textures.get("signature").getAsString();
    }

    @Test
    void npcsWearTheSkinsTheirNamesOrMineSkinIdsFetch() throws Exception {
        StandIn.npcFile(folder, "notch", "Notch", "world", 0.5, 0.5, "");
        // A player UUID and a MineSkin id are both expected to wear the second texture, and an
        // unknown name no skin, with no SEVERE log line.
        StandIn.npcFile(folder, "byuuid", "0f1e2d3c-4b5a-4968-8776-655443322110", "world", 100.5, 0.5, "");
        StandIn.npcFile(folder, "byid", "https://mineskin.org/1234567", "world", 200.5, 0.5, "");
        StandIn.npcFile(folder, "nobody", "NoSuchPlayer", "world", 300.5, 0.5, "");
        server = StandIn.start(folder);
        server.execute("join Steve");

        assertTrue(playerInfo("notch").endsWith(texture(NOTCH) + "}"), playerInfo("notch"));
        assertTrue(playerInfo("byuuid").endsWith(texture(MINESKIN) + "}"));
        assertTrue(playerInfo("byid").endsWith(texture(MINESKIN) + "}"));
        assertTrue(playerInfo("nobody").endsWith("no skin}"));
        assertTrue(server.getOutput().stream().noneMatch(line -> line.startsWith("[SEVERE]")), String.join("\n", server.getOutput()));
    }

    @Test
    void aFetchedSkinIsTakenFromTheCacheAndItsFilesAfterARestart() throws Exception {
        server = StandIn.start(folder);
        SkinData fetched = ServerNPC.getInstance().getCallManager().getSkin("Notch");
        List<String> requests = server.getSkinApi().getRequests();
        // One lookup by name makes two requests to the skin API.
        assertEquals(2, requests.size());

        // The second lookup returns an equal skin with no new request, and the skin is written to
        // a file named after its source and the lowercase name.
        assertEquals(fetched, ServerNPC.getInstance().getCallManager().getSkin("Notch"));
        assertEquals(2, requests.size());
        assertTrue(new File(folder, "plugins/ServerNPC/skins/mojang-notch.yml").isFile());

        server.execute("stop");
        // The new server's skin API has recorded no request, so the skin came from the saved file.
        server = StandIn.start(folder);
        assertEquals(fetched, ServerNPC.getInstance().getCallManager().getSkin("Notch"));
        assertTrue(server.getSkinApi().getRequests().isEmpty());
    }
}
