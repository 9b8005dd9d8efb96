/*
 * Tests the version-specific entity creator directly, with no NPC files loaded. It builds packets
 * for a person and for several mob kinds from settings and checks their recorded string forms. It
 * also turns a textures value into a player-head skin, and routes use-entity packets from a player
 * to NPCInteractEvent. The server starts over an empty temporary folder before each test, and the
 * creator is taken from the running plug-in. The last test swaps the plug-in's packet listener for
 * one fed dynamic proxies, so the NPC it finds is fully under the test's control.
 */
package com.lorvelio.servernpc.nms.v1_20_R4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.StandIn;
import com.lorvelio.servernpc.nms.v1_20_R4.listener.SnakePacketListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityCreatorTest {

    @TempDir
    File folder;
    CraftServer server;
    IEntityCreator creator;

    @BeforeEach
    void start() throws Exception {
        server = StandIn.start(folder);
        creator = ServerNPC.getInstance().getEntityCreator();
    }

    @AfterEach
    void stop() {
        server.execute("stop");
    }

    private NPCSettings settings(String skin) {
        // Every test NPC stands at 1.5, 65, 2.5 facing yaw 90 with level pitch; the skin argument
        // is a player name for persons and a lowercase entity type name for mobs.
        return new NPCSettings("guard", "Guard", UUID.randomUUID(), skin, new Location(Bukkit.getWorld("world"), 1.5, 65, 2.5, 90, 0));
    }

    @Test
    void personPacketsCarryItsIdPositionAndProfile() {
        server.execute("join Steve");
        Player steve = Bukkit.getPlayerExact("Steve");
        NPCSettings settings = settings("Notch");
        settings.getGlowingSettings().setGlowing(true);
        settings.getInventorySettings().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        // Skin data uses plain strings so the profile packet can be matched by text.
        IPerson person = creator.createPerson(settings, new SkinData("VALUE", "SIGNATURE", UUID.randomUUID()), 0);
        int id = person.getEntityID();

        // The output index is taken before sending, so the list holds just these six packets in
        // the order they were given to sendPacket.
        int from = server.getOutput().size();
        creator.sendPacket(steve, person.getAddTablesPacket(), person.getSpawnPacket(), person.getEntityMetadata(),
                person.setEquipment(steve).get(0).getSnakePackets()[0], person.getRotationPacket(), person.getDestroyPacket());
        List<String> packets = StandIn.packets(server, "Steve", from);

        // The profile takes the second name, Guard, not the first, paired with the settings' UUID.
        assertTrue(packets.get(0).contains("profile=Guard " + settings.getUniqueId()) && packets.get(0).contains("texture=VALUE, signature=SIGNATURE"), packets.get(0));
        assertEquals("SpawnEntity{id=" + id + ", type=player, uuid=" + settings.getUniqueId() + ", x=1.5, y=65.0, z=2.5, yaw=90.0, pitch=0.0}", packets.get(1));
        assertEquals("EntityData{id=" + id + ", 0=64, 17=126}", packets.get(2));
        assertEquals("Equipment{id=" + id + ", HEAD=DIAMOND_HELMET}", packets.get(3));
        // Yaw is sent in 256 steps per turn: 90 degrees times 256 over 360 gives 64.
        assertEquals("RotateHead{id=" + id + ", yaw=64}", packets.get(4));
        assertEquals("DestroyEntities{ids=[" + id + "]}", packets.get(5));
    }

    @Test
    void mobOfEachKindCarriesItsOptions() {
        // Each row holds an entity type, its mob settings and the exact metadata text expected for
        // it.
        Object[][] kinds = {
                {EntityType.VILLAGER, new MobSettings(Villager.Profession.LIBRARIAN, "SNOW", DyeColor.GREEN, true, false, 5), "16=true, 18=snow:librarian"},
                {EntityType.SHEEP, new MobSettings(Villager.Profession.FARMER, "PLAINS", DyeColor.RED, false, false, 5), "16=false, 17=14"},
                {EntityType.WOLF, new MobSettings(Villager.Profession.FARMER, "PLAINS", DyeColor.RED, true, true, 5), "16=true, 21=400"},
                {EntityType.SLIME, new MobSettings(Villager.Profession.FARMER, "PLAINS", DyeColor.RED, false, false, 3), "16=3"},
        };
        for (Object[] kind : kinds) {
            // The lowercase type name doubles as the skin, which the spawn packet's type field
            // must match.
            NPCSettings settings = settings(((EntityType) kind[0]).name().toLowerCase());
            settings.setMobSettings((MobSettings) kind[1]);
            IMob mob = creator.createMob(settings, (EntityType) kind[0]);

            assertTrue(mob.getSpawnPacket().toString().contains("type=" + settings.getSkin()), mob.getSpawnPacket().toString());
            assertEquals("EntityData{id=" + mob.getEntityID() + ", " + kind[2] + "}", mob.getEntityMetadata().toString());
        }
    }

    @Test
    void headTakesTheSkinUrlOfATexturesValueAsTheSessionServerGivesIt() {
        String url = "http://textures.minecraft.net/texture/5f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708192a3b4c5d6e7f80";
        // The value is built the way the session server encodes textures, as Base64 of a JSON
        // object whose textures.SKIN.url holds the skin URL; only that URL must come through into
        // the head's profile.
        String value = Base64.getEncoder().encodeToString(("{\"timestamp\":1700000000000,\"profileId\":\"4c9a0e2b7f1d4e6a9b3c5d7e8f9a0b1c\","
                + "\"profileName\":\"Notch\",\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes());
        ItemStack head = creator.setHeadTexture(new ItemStack(Material.PLAYER_HEAD), value);
        assertEquals(url, ((SkullMeta) head.getItemMeta()).getOwnerProfile().getTextures().getSkin().toString());
    }

    @Test
    void useEntityPacketReachesTheListenerWithItsIdAndClick() {
        // The proxy NPC answers only the listed methods, and any other method returns null; its
        // rendered set holds the offline-mode UUID derived from Steve's name.
        SnakeNPC npc = (SnakeNPC) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SnakeNPC.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getEntityID": return 42;
                case "getRendered": return Set.of(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()));
                case "getWorld": return Bukkit.getWorld("world");
                case "getLocation": return Bukkit.getWorld("world").getSpawnLocation();
                case "isDeleted": return false;
                case "getSettings": return settings("proxy");
                case "getFileName": return "proxy";
                default: return null;
            }
        });
        ServerNPC plugin = ServerNPC.getInstance();
        // The API proxy hands back only this NPC for any world; every other call returns false.
        NPCApi api = (NPCApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NPCApi.class},
                (proxy, method, args) -> method.getName().equals("iterateNPCFromWorld") ? List.of(npc).iterator() : false);
        IServerNPC host = (IServerNPC) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IServerNPC.class},
                (proxy, method, args) -> method.getName().equals("getApi") ? api : method.invoke(plugin, args));
        // The plug-in's own listener finds no NPC here; this one is told of the one above.
        HandlerList.unregisterAll(creator.getPacketHelper());
        Bukkit.getPluginManager().registerEvents(new SnakePacketListener(host), plugin);
        List<NPCInteractEvent> events = new ArrayList<>();
        // Collects each fired event so the clicks can be checked after the waits.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onInteract(NPCInteractEvent event) {
                events.add(event);
            }
        }, plugin);

        server.execute("join Steve");
        // An attack is a left click and a plain interact a right click; id 7 matches no NPC and
        // fires nothing, which is why three packets give two events.
        server.execute("Steve interact 42 attack");
        server.awaitTicks(3);
        server.execute("Steve interact 42");
        server.execute("Steve interact 7");
        server.awaitTicks(3);

        assertEquals(2, events.size());
        assertEquals(ClickType.LEFT_CLICK, events.get(0).getClickType());
        assertEquals(ClickType.RIGHT_CLICK, events.get(1).getClickType());
        assertSame(npc, events.get(0).getSnakeNPC());
        assertEquals("Steve", events.get(1).getWhoClicked().getName());
    }
}
