/*
 * Checks how an NPC's hologram section is shown. By default each line becomes its own armor-stand
 * entity sent to the player. Placeholders are filled per viewer when PlaceholderAPI is loaded.
 * With DecentHolograms loaded, the lines go to a hologram of that plug-in instead of to stands.
 * Each test writes the same NPC file, starts a server over the temporary folder, joins players and
 * reads the packets recorded for them.
 */
package com.lorvelio.servernpc.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.servernpc.StandIn;

import eu.decentsoftware.holograms.api.DHAPI;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramTest {

    /**
     * YAML added to the NPC file: two hologram lines, the first coloured with an ampersand code
     * and the second holding a player placeholder.
     */
    private static final String LINES = "  Holder: true\n  Hologram:\n    Height: 2.0\n    Lines:\n    - '&aGuard'\n    - 'Hi %player_name%'\n";

    @TempDir
    File folder;
    CraftServer server;

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    /**
     * Keeps only the packets that mention armor stands, counted from the first recorded packet, so
     * the NPC's own spawn is left out.
     */
    private List<String> standsFor(String player) {
        return StandIn.packets(server, player, 0).stream().filter(p -> p.contains("type=armor_stand")).collect(Collectors.toList());
    }

    @Test
    void hologramLinesAreInvisibleNamedStandsAboveTheNpcUntilItIsHidden() throws Exception {
        StandIn.npcFile(folder, "guard", "Notch", "world", 10.5, 0.5, LINES);
        server = StandIn.start(folder);
        server.execute("join Steve");
        server.awaitTicks(15);

        List<String> stands = standsFor("Steve");
        assertEquals(2, stands.size(), stands.toString());
        // Lines stack downward from the top: the first line sits 0.25 above the second, which sits
        // at 66.0.
        assertTrue(stands.get(0).endsWith("x=10.5, y=66.25, z=0.5, yaw=0.0, pitch=0.0}"), stands.get(0));
        assertTrue(stands.get(1).endsWith("x=10.5, y=66.0, z=0.5, yaw=0.0, pitch=0.0}"), stands.get(1));
        List<String> packets = StandIn.packets(server, "Steve", 0);
        // The ampersand code reaches the client as a section-sign colour code.
        assertTrue(packets.stream().anyMatch(p -> p.startsWith("EntityData") && p.contains("0=32, 2=Optional[§aGuard], 3=true, 15=16")), packets.toString());

        // Packets recorded before this point are skipped, so only what the far teleport causes is
        // counted.
        int from = server.getOutput().size();
        server.execute("Steve tp 200 64 0");
        server.awaitTicks(15);
        assertEquals(3, StandIn.packets(server, "Steve", from).stream().filter(p -> p.startsWith("DestroyEntities")).count());
    }

    @Test
    void placeholdersShowEachPlayerTheirOwnName() throws Exception {
        StandIn.npcFile(folder, "guard", "Notch", "world", 10.5, 0.5, LINES);
        server = StandIn.start(folder, "PlaceholderAPI");
        server.execute("join Steve");
        server.execute("join Alex");
        server.awaitTicks(15);

        assertTrue(StandIn.packets(server, "Steve", 0).stream().anyMatch(p -> p.contains("2=Optional[Hi Steve]")));
        assertTrue(StandIn.packets(server, "Alex", 0).stream().anyMatch(p -> p.contains("2=Optional[Hi Alex]")));
        assertTrue(StandIn.packets(server, "Alex", 0).stream().noneMatch(p -> p.contains("Hi Steve")));
    }

    @Test
    void withDecentHologramsTheHologramIsMadeThere() throws Exception {
        StandIn.npcFile(folder, "guard", "Notch", "world", 10.5, 0.5, LINES);
        server = StandIn.start(folder, "DecentHolograms");
        server.execute("join Steve");
        server.awaitTicks(15);

        assertEquals(List.of("&aGuard", "Hi %player_name%"), DHAPI.getHologram("npc_guard").getLines());
        assertEquals(66.0, DHAPI.getHologram("npc_guard").getLocation().getY());
        assertTrue(standsFor("Steve").isEmpty());
    }
}
