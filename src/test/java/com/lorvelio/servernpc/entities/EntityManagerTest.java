/*
 * Checks how the entity manager loads NPC files and shows them to players. A player NPC appears
 * and disappears with its render distance, and a look-close NPC turns toward the nearest player in
 * range. Clicks raise NPCInteractEvent only near the NPC, and NPCs of a world load and unload with
 * that world. A mob NPC spawns as its entity type. Each test writes its NPC files before starting
 * the server and reads the packets logged for Steve.
 */
package com.lorvelio.servernpc.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.StandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityManagerTest {

    @TempDir
    File folder;
    CraftServer server;

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    private SnakeNPC npc(String name) {
        return ServerNPC.getInstance().getEntityManager().getEntities().get(name);
    }

    private List<String> after(int from) {
        // Fifteen ticks give the render and look tasks time to run before Steve's packets are read
        // from the given output line.
        server.awaitTicks(15);
        return StandIn.packets(server, "Steve", from);
    }

    @Test
    void npcFromFileIsShownNearItsPlayersOnly() throws Exception {
        // Render distance 20 with the permission "none", so every player within range sees the
        // NPC.
        StandIn.npcFile(folder, "guard", "Notch", "world", 10.5, 0.5, "  Holder: true\n  Render:\n    Distance: 20.0\n    Permission: none\n");
        server = StandIn.start(folder);
        int id = npc("guard").getEntityID();

        server.execute("join Steve");
        List<String> shown = after(0);
        assertTrue(shown.stream().anyMatch(p -> p.startsWith("PlayerInfoUpdate") && p.contains("profile=guard")), shown.toString());
        assertTrue(shown.stream().anyMatch(p -> p.startsWith("SpawnEntity{id=" + id + ", type=player")), shown.toString());

        // At x 60 Steve is 49.5 blocks from the NPC at x 10.5, beyond the range of 20. The NPC
        // must therefore be destroyed for him and he must leave its rendered set.
        server.execute("Steve tp 60 64 0.5");
        List<String> away = after(server.getOutput().size() - 1);
        assertTrue(away.contains("DestroyEntities{ids=[" + id + "]}"), away.toString());
        assertFalse(npc("guard").getRendered().contains(Bukkit.getPlayerExact("Steve").getUniqueId()));

        // After a rejoin far away no spawn is sent. Moving to x 15, 4.5 blocks off, spawns the NPC
        // again.
        server.execute("quit Steve");
        server.execute("join Steve");
        server.execute("Steve tp 60 64 0.5");
        int from = server.getOutput().size();
        assertTrue(after(from).stream().noneMatch(p -> p.startsWith("SpawnEntity{id=" + id)));
        server.execute("Steve tp 15 64 0.5");
        assertTrue(after(from).stream().anyMatch(p -> p.startsWith("SpawnEntity{id=" + id)));
    }

    @Test
    void lookCloseNpcTurnsToTheNearestPlayerInRange() throws Exception {
        StandIn.npcFile(folder, "guide", "Notch", "world", 10.5, 0.5, "  Holder: true\n  Look:\n    Enabled: true\n    Range: 8.0\n");
        server = StandIn.start(folder);
        int id = npc("guide").getEntityID();
        server.execute("join Steve");
        // Steve stands 5 blocks along +z, inside range 8, while Alex at z 30 is out of range.
        server.execute("Steve tp 10.5 64 5.5");
        server.execute("join Alex");
        server.execute("Alex tp 10.5 64 30");

        int from = server.getOutput().size();
        // Facing Steve along +z gives yaw 0. With Steve 5 blocks toward -x, the yaw is 90 degrees,
        // which is 64 of 256.
        assertTrue(after(from).contains("RotateHead{id=" + id + ", yaw=0}"));
        server.execute("Steve tp 5.5 64 0.5");
        from = server.getOutput().size();
        assertTrue(after(from).contains("RotateHead{id=" + id + ", yaw=64}"));
        // From four blocks higher it looks up 38.7 degrees, in 1/256 turns.
        server.execute("Steve tp 5.5 68 0.5");
        from = server.getOutput().size();
        List<String> looks = after(from);
        // -38.7 / 360 × 256 is -27.5, sent as -27.
        assertTrue(looks.contains("EntityLook{id=" + id + ", yaw=64, pitch=-27, onGround=true}"), looks.toString());
        // Alex, further off, gets only the head rotation that shows the NPC.
        assertEquals(1, StandIn.packets(server, "Alex", 0).stream().filter(p -> p.startsWith("RotateHead{id=" + id)).count());
    }

    @Test
    void useEntityOnAShownNpcRaisesInteractEventOnlyNearby() throws Exception {
        StandIn.npcFile(folder, "clerk", "Notch", "world", 1.5, 0.5, "  Holder: true\n");
        server = StandIn.start(folder);
        List<NPCInteractEvent> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onInteract(NPCInteractEvent event) {
                events.add(event);
            }
        }, ServerNPC.getInstance());
        int id = npc("clerk").getEntityID();
        server.execute("join Steve");
        server.awaitTicks(15);

        // The right click near the NPC raises one event. The attack made after moving to x 30,
        // 28.5 blocks away, raises none.
        server.execute("Steve interact " + id);
        server.awaitTicks(3);
        server.execute("Steve tp 30 64 0.5");
        server.execute("Steve interact " + id + " attack");
        server.awaitTicks(3);

        assertEquals(1, events.size());
        assertEquals(ClickType.RIGHT_CLICK, events.get(0).getClickType());
        assertEquals(npc("clerk"), events.get(0).getSnakeNPC());
    }

    @Test
    void npcOfAnUnloadedWorldComesAndGoesWithIt() throws Exception {
        StandIn.npcFile(folder, "miner", "Notch", "mines", 0.5, 0.5, "  Holder: true\n");
        server = StandIn.start(folder);
        // The world "mines" is not loaded at start, so no NPC exists for the miner yet.
        assertNull(npc("miner"));

        server.execute("world load mines");
        assertEquals("mines", npc("miner").getWorld().getName());
        server.execute("join Steve");
        server.execute("Steve tp 1 64 1 mines");
        int from = server.getOutput().size();
        assertTrue(after(from).stream().anyMatch(p -> p.startsWith("SpawnEntity{id=" + npc("miner").getEntityID())));

        // Steve leaves "mines" first, since Bukkit will not unload a world that has players in it.
        server.execute("Steve tp 0 64 0 world");
        server.execute("world unload mines");
        assertNull(npc("miner"));
        // reloadNPC returns false while the NPC's world is unloaded.
        assertFalse(ServerNPC.getInstance().getEntityManager().reloadNPC("miner"));
        server.execute("world load mines");
        assertEquals("mines", npc("miner").getWorld().getName());
    }

    @Test
    void mobNpcShowsAsItsEntityTypeWhateverVillagerTypeItsFileHolds() throws Exception {
        // The skin "sheep" makes this a mob NPC without a Holder key, and the Villager Type in its
        // file does not change the spawned entity type.
        StandIn.npcFile(folder, "herder", "sheep", "world", 2.5, 0.5, "  Mob Settings:\n    Villager Type: snowy\n");
        server = StandIn.start(folder);
        server.execute("join Steve");
        int from = server.getOutput().size();
        assertTrue(after(from).stream().anyMatch(p -> p.startsWith("SpawnEntity{id=" + npc("herder").getEntityID() + ", type=sheep")));
    }
}
