/*
 * Walks the admin editor menus by clicking slot numbers as Steve, and checks both the packets sent
 * to him and the NPC file saved on disk. Setup writes three NPCs, one human guard and two mobs,
 * and tilts two of them 45 degrees down by editing their files before the server starts. Steve
 * then joins as admin. Menus are opened through the server's sync call, and lines runs a batch of
 * commands and then waits so their effects land before the assertions.
 */
package com.lorvelio.servernpc.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.StandIn;
import com.lorvelio.servernpc.menu.impl.basic.NPCMenu;
import com.lorvelio.servernpc.utils.Statics;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {

    @TempDir
    File folder;
    CraftServer server;

    @BeforeEach
    void start() throws Exception {
        // Skins Notch, sheep and villager give one human and two mobs, the split the main page
        // reports.
        StandIn.npcFile(folder, "guard", "Notch", "world", 3.5, 0.5, "  Holder: true\n");
        StandIn.npcFile(folder, "herder", "sheep", "world", 5.5, 0.5, "");
        StandIn.npcFile(folder, "trader", "villager", "world", 7.5, 0.5, "");
        // guard and herder look 45 degrees down.
        for (String name : List.of("guard", "herder")) {
            File file = new File(folder, "plugins/ServerNPC/Database/" + name + ".yml");
            // The files are changed before start, so the server reads the tilted pitch, which the
            // look test later expects the NPCs to return to.
            Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("pitch: 0.0", "pitch: 45.0"));
        }
        server = StandIn.start(folder);
        server.execute("join Steve admin");
        server.awaitTicks(15);
    }

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    private SnakeNPC npc(String name) {
        return ServerNPC.getInstance().getEntityManager().getEntities().get(name);
    }

    private void openEditor(String name) {
        server.sync(() -> new NPCMenu(npc(name)).open(Bukkit.getPlayerExact("Steve")));
    }

    private void lines(String... lines) {
        for (String line : lines) server.execute(line);
        // There is one 15-tick wait after the whole batch, so clicks in a batch follow each other
        // with no pause between them.
        server.awaitTicks(15);
    }

    private List<String> output(int from) {
        return server.getOutput().subList(from, server.getOutput().size());
    }

    private String file(String name) throws Exception {
        return Files.readString(new File(folder, "plugins/ServerNPC/Database/" + name + ".yml").toPath());
    }

    @Test
    void mainPageCountsNpcsGivesTheWandAndListsNpcsToEdit() {
        server.sync(() -> new MainMenu().open(Bukkit.getPlayerExact("Steve")));
        List<String> page = output(0);
        // Three NPCs were written: guard counts as human, while herder and trader count as mobs.
        assertTrue(page.contains("[Steve]   10: LIME_DYE \"✦ Information\" |  / Here you will see some stats of ServerNPC /  / ➥ Created NPCs 3 /    ➥ Human 1 /    ➥ Mob 2 /  / ➥ PlaceholderAPI DISABLED / ➥ Holograms ServerNPC / ➥ Labymod DISABLED / ➥ Version v1_20_R4 / ➥ Beta Features DISABLED / "), page.toString());

        lines("Steve click 31");
        assertTrue(Bukkit.getPlayerExact("Steve").getInventory().contains(Statics.NPCWand()));

        server.sync(() -> new MainMenu().open(Bukkit.getPlayerExact("Steve")));
        int from = server.getOutput().size();
        // Slot 12 opens the NPC list and slot 10 its first entry, which here is guard.
        lines("Steve click 12", "Steve click 10");
        assertTrue(output(from).contains("[Steve] opens \"guard's Menu\" (36 slots)"), output(from).toString());
    }

    @Test
    void npcListTurnsToASecondPageForNpcsPastTheFirst28() {
        // Twenty-six new sheep make 29 NPCs, one more than a list page holds, so the second page
        // has exactly one entry.
        for (int i = 1; i <= 26; i++) server.execute("Steve: /npc create extra" + i + " sheep");
        server.sync(() -> new MainMenu().open(Bukkit.getPlayerExact("Steve")));
        lines("Steve click 12");
        int from = server.getOutput().size();
        // Slot 53 turns the page; trader, as the one NPC past the first 28, shows in the first
        // slot.
        lines("Steve click 53");
        assertTrue(output(from).stream().anyMatch(line -> line.startsWith("[Steve]   10: ") && line.contains("\"trader\"")), output(from).toString());
    }

    @Test
    void inventoryMenuEquipsTheNpcForItsViewers() throws Exception {
        openEditor("guard");
        int from = server.getOutput().size();
        // Steve is given the helmet before the clicks that put it on the NPC; the packet check
        // shows it is sent to the viewer, and the file check shows it was saved under HEAD.
        lines("give Steve diamond_helmet", "Steve click 13", "Steve click 36", "Steve click 4");
        assertTrue(StandIn.packets(server, "Steve", from).contains("Equipment{id=" + npc("guard").getEntityID() + ", HEAD=DIAMOND_HELMET}"));
        assertTrue(file("guard").contains("HEAD:\n      ==: org.bukkit.inventory.ItemStack\n      type: DIAMOND_HELMET"), file("guard"));
    }

    @Test
    void glowingMenuTurnsGlowingOnWithItsColourInTheTeam() {
        openEditor("guard");
        int from = server.getOutput().size();
        lines("Steve click 23", "Steve click 14", "Steve click 31", "Steve click 6");
        int id = npc("guard").getEntityID();
        List<String> packets = StandIn.packets(server, "Steve", from);
        // These are the same metadata values a glowing person shows in EntityCreatorTest, and the
        // team packet carries the chosen colour for the NPC's name.
        assertTrue(packets.contains("EntityData{id=" + id + ", 0=64, 17=126}"), packets.toString());
        assertTrue(packets.stream().anyMatch(p -> p.startsWith("Team{") && p.contains("color=GOLD") && p.endsWith("players=[guard]}")), packets.toString());
    }

    @Test
    void lookCloseTurnedOffInAttributesTurnsTheNpcBackToItsStoredFacing() throws Exception {
        // Both a human and a mob are checked, since each must turn back to the pitch stored in its
        // file.
        for (String name : List.of("guard", "herder")) {
            openEditor(name);
            int from = server.getOutput().size();
            lines("Steve click 23", "Steve click 12", "Steve click 12");
            assertTrue(file(name).contains("Look:\n    Enabled: false"), file(name));
            // 45 degrees is 32 of the 256 steps of a turn.
            assertTrue(StandIn.packets(server, "Steve", from).contains("EntityLook{id=" + npc(name).getEntityID() + ", yaw=0, pitch=32, onGround=true}"));
        }
    }

    @Test
    void mobMenusSaveAndShowAProfessionAndAWoolColour() throws Exception {
        openEditor("trader");
        int from = server.getOutput().size();
        lines("Steve click 23", "Steve click 13", "Steve click 13", "Steve click 9");
        assertTrue(file("trader").contains("Villager Profession: LIBRARIAN"));
        // The profession reaches the client joined with the type string, plains here, as in
        // EntityCreatorTest's villager row.
        assertTrue(StandIn.packets(server, "Steve", from).contains("EntityData{id=" + npc("trader").getEntityID() + ", 16=false, 18=plains:librarian}"));

        openEditor("herder");
        from = server.getOutput().size();
        lines("Steve click 23", "Steve click 13", "Steve click 11", "Steve click 14");
        assertTrue(file("herder").contains("dyeColor: RED"));
        assertTrue(StandIn.packets(server, "Steve", from).contains("EntityData{id=" + npc("herder").getEntityID() + ", 16=false, 17=14}"));
    }

    @Test
    void actionAndHologramLineAddedThroughChatLandOnTheNpc() throws Exception {
        openEditor("guard");
        // The chat lines answer the editor's prompts in turn: the message text first, then none,
        // which is saved as the permission field in the middle of the action.
        lines("Steve click 21", "Steve click 50", "Steve click 4", "Steve click 3", "Steve: Hello %player_name%", "Steve: none");
        assertTrue(file("guard").contains("Actions:\n  - false|none|PLAYER_MSG:Hello %player_name%\n"), file("guard"));

        openEditor("guard");
        int from = server.getOutput().size();
        lines("Steve click 15", "Steve click 50", "Steve: &eWelcome");
        assertTrue(file("guard").contains("Lines:\n    - '&eWelcome'"), file("guard"));
        // A new line is both saved and sent to the viewer at once, with its ampersand code turned
        // into a section sign.
        assertTrue(StandIn.packets(server, "Steve", from).stream().anyMatch(p -> p.startsWith("EntityData") && p.contains("2=Optional[§eWelcome]")));
    }

    @Test
    void cancelLeavesTheNpcAsItWas() throws Exception {
        String before = file("guard");
        openEditor("guard");
        // After cancel the prompt is closed, so the next chat line is an ordinary chat message
        // rather than a new skin.
        lines("Steve click 11", "Steve: cancel", "Steve: Alex_Builder");
        assertEquals(before, file("guard"));
        assertEquals("Notch", npc("guard").getSkin());
        assertTrue(server.getOutput().contains("[Steve] ● ServerNPC ➟ Action Cancelled."));
        assertTrue(server.getOutput().contains("<Steve> Alex_Builder"));
    }
}
