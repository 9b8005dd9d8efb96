/*
 * Checks three things about NPCSettings: it comes back equal after a YAML save and load with every
 * sub-setting filled in, a file with only the required keys gets each sub-setting's defaults, and
 * GlowingSettings picks a glow colour from a player's permissions. Each test starts its own server
 * in a temporary folder and stops it afterwards, so a world named "world" exists for the
 * locations.
 */
package com.lorvelio.npcapi.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.npcapi.settings.sub.GlowingSettings;
import com.lorvelio.npcapi.settings.sub.HologramSettings;
import com.lorvelio.npcapi.settings.sub.InventorySettings;
import com.lorvelio.npcapi.settings.sub.LookSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.npcapi.settings.sub.RenderSettings;
import com.lorvelio.servernpc.StandIn;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NPCSettingsTest {

    @TempDir
    File folder;
    CraftServer server;

    @BeforeEach
    void start() throws Exception {
        server = StandIn.start(folder);
    }

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    @Test
    void settingsWithEverySubSettingLoadBackEqual() throws Exception {
        NPCSettings settings = new NPCSettings("guard", "Guard", UUID.randomUUID(), "Notch",
                new Location(Bukkit.getWorld("world"), 1.5, 65, -3.25, 90, 10));
        settings.holder(true).setSeated(true);
        settings.setClickCD(2500);
        settings.getActions().add("false|none|PLAYER_MSG:Hello %player_name%");
        settings.setGlowingSettings(new GlowingSettings(true, true, ChatColor.GOLD));
        settings.setHologramSettings(new HologramSettings(2.5, Arrays.asList("&aGuard", "Click me")));
        // The two AIR stacks check that empty equipment slots survive the round trip as well as
        // filled ones.
        settings.setInventorySettings(new InventorySettings(new ItemStack(Material.DIAMOND_HELMET), new ItemStack(Material.AIR),
                new ItemStack(Material.AIR), new ItemStack(Material.DIAMOND_BOOTS), new ItemStack(Material.IRON_SWORD, 2), new ItemStack(Material.SHIELD)));
        settings.setLookSettings(new LookSettings(true, 8));
        settings.setMobSettings(new MobSettings(Villager.Profession.LIBRARIAN, "SNOW", DyeColor.RED, true, true, 3));
        settings.setRenderSettings(new RenderSettings(32, "npc.see"));

        File file = new File(folder, "guard.yml");
        YamlConfiguration out = new YamlConfiguration();
        // Saving under "NPC" and reading it back through get goes through configuration
        // serialization. assertEquals then compares the whole settings object, sub-settings
        // included.
        out.set("NPC", settings);
        out.save(file);

        assertEquals(settings, YamlConfiguration.loadConfiguration(file).get("NPC"));
    }

    @Test
    void missingKeysTakeTheSubSettingsDefaults() throws Exception {
        YamlConfiguration in = new YamlConfiguration();
        // The "==" keys name the classes to build, and the location is given as a LocationSetting.
        // No Holder, Click, Glow, Hologram, Look, Mob, Render or Inventory keys are present.
        in.loadFromString("NPC:\n  ==: com.lorvelio.npcapi.settings.NPCSettings\n  File Name: z\n  Display Name: z\n"
                + "  UUID: " + UUID.randomUUID() + "\n  Skin: zombie\n  Location:\n    ==: com.lorvelio.npcapi.settings.sub.LocationSetting\n"
                + "    world: world\n    x: 1.0\n    y: 2.0\n    z: 3.0\n");
        NPCSettings settings = (NPCSettings) in.get("NPC");

        // With no Holder key the settings count as a mob NPC.
        assertTrue(settings.isMob());
        assertEquals(1000, settings.getClickCD());
        assertEquals(new GlowingSettings(), settings.getGlowingSettings());
        // The defaults are a hologram height of 2.0 with no lines and looking turned off with a
        // range of 5.
        assertEquals(new HologramSettings(2.0, Arrays.asList()), settings.getHologramSettings());
        assertEquals(new LookSettings(false, 5), settings.getLookSettings());
        assertEquals(new MobSettings(), settings.getMobSettings());
        assertEquals(new RenderSettings(), settings.getRenderSettings());
        // Equipment missing from the file comes back as AIR stacks rather than null.
        assertEquals(Material.AIR, settings.getInventorySettings().getHelmet().getType());
    }

    @Test
    void glowColourByPermissionFollowsSnakeColorsOrder() {
        // "join Steve" is a console command of this server that adds an online player of that
        // name.
        server.execute("join Steve");
        CraftPlayer steve = (CraftPlayer) Bukkit.getPlayerExact("Steve");
        steve.addPermission("npc.glow.blue");
        steve.addPermission("npc.glow.gold");

        // The player holds both blue and gold glow permissions. With the second flag on, GOLD is
        // chosen over BLUE by the order of the colour list the test is named after. With the flag
        // off, the configured RED is kept whatever the permissions.
        assertEquals(ChatColor.GOLD, new GlowingSettings(true, true, ChatColor.RED).getColor(steve));
        assertEquals(ChatColor.RED, new GlowingSettings(true, false, ChatColor.RED).getColor(steve));
    }
}
