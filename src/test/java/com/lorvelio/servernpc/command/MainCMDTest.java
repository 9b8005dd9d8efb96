/*
 * Drives the /npc command the way players and the console would, through lines run by the server
 * that StandIn.start returns. Each test checks the chat replies, the NPC files under
 * plugins/ServerNPC/Database and the packets sent. Before each test a "Guard" NPC file and an
 * "armorer" merchant file are written and the server starts. Then the admin player Steve joins and
 * stands at 10, 64, 10 with yaw 90. The /npc, /snpc and /servernpc aliases all reach the same
 * command.
 */
package com.lorvelio.servernpc.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.StandIn;
import com.lorvelio.servernpc.utils.Lang;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainCMDTest {

    @TempDir
    File folder;
    CraftServer server;

    @BeforeEach
    void start() throws Exception {
        StandIn.npcFile(folder, "Guard", "Notch", "world", 3.5, 0.5, "  Holder: true\n");
        File merchant = new File(folder, "plugins/ServerNPC/merchants/armorer.yml");
        merchant.getParentFile().mkdirs();
        // The merchant has a single trade of five emeralds for a diamond helmet, with no Max Uses
        // key.
        Files.writeString(merchant.toPath(), "Name: Armorer\nTrades:\n- Result:\n    ==: org.bukkit.inventory.ItemStack\n    type: DIAMOND_HELMET\n"
                + "  Ingredients:\n  - ==: org.bukkit.inventory.ItemStack\n    type: EMERALD\n    amount: 5\n");
        server = StandIn.start(folder);
        // The "admin" argument gives Steve the npc.admin permission that the commands check, which
        // the later player Alex lacks.
        server.execute("join Steve admin");
        server.execute("Steve tp 10 64 10 90 0");
    }

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    private SnakeNPC npc(String name) {
        // Looks an NPC up by the name it is kept under and returns null when there is none.
        return ServerNPC.getInstance().getEntityManager().getEntities().get(name);
    }

    private File file(String name) {
        // NPC files are named by the lower-cased NPC name, so callers pass that form.
        return new File(folder, "plugins/ServerNPC/Database/" + name + ".yml");
    }

    /**
     * said returns only the output printed after the line ran, including the 15 ticks that follow.
     * Output from earlier lines can therefore never satisfy a check.
     */
    private List<String> said(String line) {
        int from = server.getOutput().size();
        server.execute(line);
        server.awaitTicks(15);
        return server.getOutput().subList(from, server.getOutput().size());
    }

    @Test
    void createWritesAndShowsTheNpcAndRefusesLongOrTakenNames() {
        List<String> out = said("Steve: /npc create Keeper sheep");
        assertTrue(out.contains("[Steve] ● ServerNPC ➟ Successfully created the NPC Keeper. ✔"));
        assertTrue(file("keeper").isFile());
        // The spawn packet must carry the new NPC's own entity id and the sheep type that its skin
        // argument selects.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Steve] <- SpawnEntity{id=" + npc("Keeper").getEntityID() + ", type=sheep")));

        assertTrue(said("Steve: /snpc create Keeper Notch").contains("[Steve] ● ServerNPC ➟ The NPC Keeper already exists. ✖"));
        // "TheLongestNameEver" has 18 characters, over the limit of 16. No file may exist even
        // under its 16-character form "thelongestnameev".
        assertTrue(said("Steve: /servernpc create TheLongestNameEver Notch")
                .contains("[Steve] ● ServerNPC ➟ The NPC TheLongestNameEver name is more longer than 16 chars. (Have 18) ✖"));
        assertFalse(file("thelongestnameev").exists());
    }

    @Test
    void deleteRemovesFileAndNpcAndRenameMovesTheFileEvenUnderANameCutTo16() {
        // The reply keeps the full new name, while the file is named from its first 16 characters,
        // lower-cased: "keeperofthenorth".
        assertTrue(said("Steve: /npc rename Guard KeeperOfTheNorthGate").contains("[Steve] File name updated from Guard to KeeperOfTheNorthGate"));
        assertFalse(file("guard").exists());
        assertTrue(file("keeperofthenorth").isFile());

        // Without a "Steve:" prefix the line runs as the console, whose replies carry no player
        // prefix.
        List<String> out = said("npc delete KeeperOfTheNorthGate");
        assertTrue(out.contains("● ServerNPC ➟ The NPC KeeperOfTheNorthGate was successfully deleted. ✔"), out.toString());
        assertFalse(file("keeperofthenorth").exists());
        assertNull(npc("KeeperOfTheNorthGate"));
        assertTrue(said("npc delete KeeperOfTheNorthGate").contains("● ServerNPC ➟ The NPC KeeperOfTheNorthGate does not exist. ✖"));
    }

    @Test
    void renderSitSkinAndTphereChangeAndSaveTheNpcWhoseDisplayNameDiffersFromItsFileName() throws Exception {
        // After this rename the NPC is kept and filed as "Smith", but the replies to tphere and
        // skin below still name it Guard.
        said("Steve: /npc rename Guard Smith");
        said("Steve: /npc render Smith 20");
        said("Steve: /npc sit Smith");
        assertTrue(Files.readString(file("smith").toPath()).contains("Distance: 20.0"));
        assertTrue(Files.readString(file("smith").toPath()).contains("Seated: true"));

        int id = npc("Smith").getEntityID();
        assertTrue(said("Steve: /npc tphere Smith").contains("[Steve] Moved Guard to your location"));
        // tphere respawns the NPC under a new entity id. The saved location takes the player's x,
        // y, z and yaw.
        assertNotEquals(id, npc("Smith").getEntityID());
        assertEquals(10.0, npc("Smith").getLocation().getX());
        assertTrue(Files.readString(file("smith").toPath()).contains("x: 10.0\n    y: 64.0\n    z: 10.0\n    yaw: 90.0"));

        List<String> out = said("Steve: /npc skin Smith Alex_Builder");
        assertTrue(out.contains("[Steve] ● ServerNPC ➟ The skin of the NPC Guard was successfuly changed. Please move to see the NPC. ✔"), out.toString());
        assertEquals("Alex_Builder", npc("Smith").getSkin());
        assertTrue(Files.readString(file("smith").toPath()).contains("Skin: Alex_Builder"));
    }

    @Test
    void renderRefusesARangeOutsideItsBoundsWhetherTypedOrTheDefault() {
        // The stored distance is read first so the test can show that neither refused command
        // changes it.
        double distance = npc("Guard").getSettings().getRenderSettings().getRenderDistance();
        // Both a missing range and 100 lie outside 5 to 64, so each gives the same two reply
        // lines.
        for (String line : List.of("Steve: /npc render Guard", "Steve: /npc render Guard 100")) {
            List<String> out = said(line);
            assertEquals(List.of("[Steve] Range must be between 5.0 and 64.0.", "[Steve] Usage: /npc render <NPC Name> [Range]"), out.subList(0, 2));
        }
        assertEquals(distance, npc("Guard").getSettings().getRenderSettings().getRenderDistance());
    }

    @Test
    void reloadsAllConfigAndSingle() throws Exception {
        int id = npc("Guard").getEntityID();
        // Lang.yml is replaced by a file holding one message, and "reload config" must load it
        // into Lang.NPC_RELOAD_SUCCESS.
        Files.writeString(new File(folder, "plugins/ServerNPC/Lang.yml").toPath(), "NPC_RELOAD_SUCCESS: 'Reloaded %s'\n");
        assertTrue(said("Steve: /npc reload config").contains("[Steve] ● ServerNPC ➟ The configuration was successfully reloaded. ✔"));
        assertEquals("Reloaded %s", Lang.NPC_RELOAD_SUCCESS);

        assertTrue(said("Steve: /npc reload single Guard").contains("[Steve] Reloaded Guard"));
        // A single reload respawns Guard under a new entity id, and a full reload does so again.
        assertNotEquals(id, npc("Guard").getEntityID());
        int reloaded = npc("Guard").getEntityID();
        assertTrue(said("Steve: /npc reload all").contains("[Steve] All configurations, NPCs, holograms, and skins have been reloaded."));
        assertNotEquals(reloaded, npc("Guard").getEntityID());
    }

    @Test
    void unknownNpcsAndPlayersWithoutPermissionAreRefused() {
        assertTrue(said("Steve: /npc sit Nobody").contains("[Steve] Please enter a valid NPC name."));
        server.execute("join Alex");
        assertTrue(said("Alex: /npc sit Guard").contains("[Alex] ● ServerNPC ➟ You don't have permissions to execute this. (npc.admin)"));
        // The permission refusal must leave Guard's seated flag unchanged.
        assertFalse(npc("Guard").getSettings().isSeated());
        // Tab completion for "s" offers only the subcommands that start with it, here sit and
        // skin.
        assertEquals(List.of("sit", "skin"), server.getCommands().get("npc")
                .tabComplete(Bukkit.getPlayerExact("Steve"), "npc", new String[]{"s"}));
    }

    @Test
    void merchantOpenShowsItsTradesAndRefusesUnknownOnes() {
        assertTrue(said("Steve: /npc merchant").contains("[Steve] Usage: /npc merchant <open>"));
        List<String> out = said("Steve: /npc merchant open armorer");
        // The reply shows the title from the file's Name key, then the trade as its ingredients
        // and result.
        assertTrue(out.contains("[Steve] opens trades \"Armorer\"") && out.contains("[Steve]   [EMERALD x5] -> DIAMOND_HELMET"), out.toString());
        assertTrue(said("Steve: /npc merchant open Smith").contains("[Steve] Merchant does not exist!"));
        // search ignores case, so "ARMORER" finds the merchant loaded from armorer.yml.
        assertNotNull(ServerNPC.getInstance().getMerchants().search("ARMORER"));
    }
}
