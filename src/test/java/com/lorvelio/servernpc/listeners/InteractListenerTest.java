/*
 * Drives clicks on one NPC whose actions are written into its file, and checks what those actions
 * print. It covers commands and messages in list order with placeholders filled, a per-player
 * cooldown, permission and negated-permission gates, plug-in messages for proxy commands, merchant
 * trades, the editor for an admin holding the wand, and the AuthMe login gate. Each test starts
 * the server through start, then uses click for the first click and interact for any later one.
 */
package com.lorvelio.servernpc.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.StandIn;

import fr.xephi.authme.api.v3.AuthMeApi;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractListenerTest {

    @TempDir
    File folder;
    CraftServer server;

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    /**
     * The actions text must be YAML list lines indented under Actions; the 60-second cooldown
     * makes a second click in the same test hit the cooldown message.
     */
    private void start(String actions, String... plugins) throws Exception {
        StandIn.npcFile(folder, "clerk", "Notch", "world", 3.5, 0.5, "  Holder: true\n  Click Cooldown: 60000\n  Actions:\n" + actions);
        server = StandIn.start(folder, plugins);
    }

    /**
     * The player joins and sees the NPC, then clicks it; what the click printed, packets aside.
     */
    private List<String> click(String player, String... permissions) {
        server.execute("join " + player);
        // Permissions are added after join, since the player only exists then, and before the
        // wait, so they hold when the click is handled.
        for (String permission : permissions) ((CraftPlayer) Bukkit.getPlayerExact(player)).addPermission(permission);
        server.awaitTicks(15);
        return interact(player);
    }

    private List<String> interact(String player) {
        // Output is read from this index on, so earlier lines such as join messages are left out.
        int from = server.getOutput().size();
        server.execute(player + " interact " + ServerNPC.getInstance().getEntityManager().getEntities().get("clerk").getEntityID());
        server.awaitTicks(10);
        return server.getOutput().subList(from, server.getOutput().size()).stream().filter(line -> !line.contains("] <- ")).toList();
    }

    @Test
    void clickRunsItsActionsInOrderWithPlaceholdersAndNotAgainWithinTheCooldown() throws Exception {
        start("  - true|none|SPIGOT_CMD:give %player_name% diamond_helmet\n  - false|none|PLAYER_MSG:&aHi %player_name%, I am %npc_name%\n"
                + "  - false|none|msg:bye\n");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<String> out = click("Steve");
        // The command output comes first and the two messages follow in list order, with
        // %npc_name% filled as clerk.
        assertEquals(List.of("Gave DIAMOND_HELMET to Steve", "[Steve] Hi Steve, I am clerk", "[Steve] bye"), out, out.toString());
        // The thread that ran the actions ends with them.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));

        // Settings.yml's Cooldown Message tells how long to wait.
        out = interact("Steve");
        // The second click comes moments after the first, so the remaining wait is between 50 and
        // 59.9 seconds, which is all the pattern allows.
        assertTrue(out.size() == 1 && out.get(0).matches("\\[Steve] ● ServerNPC ➟ Please wait 5\\d\\.\\d\\(s\\) to click again\\."), out.toString());
        assertEquals(1, Bukkit.getPlayerExact("Steve").getInventory().getContents()[0].getAmount());
    }

    @Test
    void permissionActionsRunOnlyForTheirHoldersAndNegatedOnesForTheRest() throws Exception {
        start("  - false|npc.vip|PLAYER_MSG:vip\n  - false|!npc.vip|PLAYER_MSG:guest\n");
        assertEquals(List.of("[Steve] vip"), click("Steve", "npc.vip"));
        // Alex lacks npc.vip, so the first action prints the no-permission message naming it, and
        // the negated second action runs.
        assertEquals(List.of("[Alex] ● ServerNPC ➟ You don't have permissions to execute this. (npc.vip)", "[Alex] guest"), click("Alex"));
    }

    @Test
    void bungeeCommandGoesOutAsAPluginMessageInItsFieldOrder() throws Exception {
        start("  - true|none|BUNGEE_CMD:alert %player_name% is here\n");
        click("Steve");
        Object[] message = server.getPluginMessages().get(0);
        assertEquals("servernpc:main", message[1]);
        ByteArrayDataInput in = ByteStreams.newDataInput((byte[]) message[2]);
        // The payload is read in the order it was written: a flag, the sub-channel name, the
        // player, then the command with its placeholder filled.
        assertTrue(in.readBoolean());
        assertEquals("command", in.readUTF());
        assertEquals("Steve", in.readUTF());
        assertEquals("alert Steve is here", in.readUTF());
    }

    @Test
    void merchantActionOpensTheMerchantsTrades() throws Exception {
        File merchant = new File(folder, "plugins/ServerNPC/merchants/smith.yml");
        merchant.getParentFile().mkdirs();
        // One trade is written: an emerald buys an iron sword.
        Files.writeString(merchant.toPath(), "Name: Smith\nTrades:\n- Result:\n    ==: org.bukkit.inventory.ItemStack\n    type: IRON_SWORD\n"
                + "  Ingredients:\n  - ==: org.bukkit.inventory.ItemStack\n    type: EMERALD\n");
        start("  - false|none|MERCHANT:smith\n");
        assertEquals(List.of("[Steve] opens trades \"Smith\"", "[Steve]   [EMERALD] -> IRON_SWORD"), click("Steve"));
    }

    @Test
    void adminWithTheWandGetsTheEditorAndNoAction() throws Exception {
        start("  - false|none|PLAYER_MSG:hello\n");
        // The admin opens the main menu and clicks slot 31, which in MenuTest hands out the wand,
        // so the later click on the NPC opens its editor.
        server.execute("join Steve admin");
        server.execute("Steve: /npc");
        server.execute("Steve click 31");
        server.awaitTicks(15);
        List<String> out = interact("Steve");
        assertEquals("[Steve] opens \"clerk's Menu\" (36 slots)", out.get(0));
        assertTrue(out.stream().noneMatch(line -> line.equals("[Steve] hello")));
    }

    @Test
    void withAuthMeOnlyLoggedInPlayersGetActions() throws Exception {
        start("  - false|none|PLAYER_MSG:hello\n", "AuthMe");
        // Before /login the AuthMe hook stops the action, so nothing is printed; the same click
        // after login prints the message.
        assertEquals(List.of(), click("Steve"));
        server.execute("Steve: /login secret");
        assertTrue(AuthMeApi.getInstance().isAuthenticated(Bukkit.getPlayerExact("Steve")));
        assertEquals(List.of("[Steve] hello"), interact("Steve"));
    }
}
