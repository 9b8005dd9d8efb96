/*
 * Checks that enabling the plug-in writes Settings.yml and a Lang.yml containing NPC_CREATED. A
 * message edited in Lang.yml while the server is stopped must be loaded into Lang on the next
 * start. A deleted Settings.yml must be written again at that start.
 */
package com.lorvelio.servernpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.servernpc.utils.Lang;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerNPCTest {

    @TempDir
    File folder;

    @Test
    void enableWritesSettingsAndLangAndAnEditedMessageHoldsAfterRestartAndLostSettingsComeBack() throws Exception {
        CraftServer server = StandIn.start(folder);
        File data = new File(folder, "plugins/ServerNPC");
        assertTrue(new File(data, "Settings.yml").isFile());
        File langFile = new File(data, "Lang.yml");
        assertTrue(YamlConfiguration.loadConfiguration(langFile).contains("NPC_CREATED"));
        server.execute("stop");

        YamlConfiguration lang = YamlConfiguration.loadConfiguration(langFile);
        // The edit is made on disk between the two starts, so only the file can carry "Made %s"
        // into Lang.NPC_CREATED.
        lang.set("NPC_CREATED", "Made %s");
        lang.save(langFile);

        assertTrue(new File(data, "Settings.yml").delete());
        server = StandIn.start(folder);
        assertEquals("Made %s", Lang.NPC_CREATED);
        assertTrue(new File(data, "Settings.yml").isFile());
        server.execute("stop");
    }
}
