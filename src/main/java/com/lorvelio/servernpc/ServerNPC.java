/*
 * Starts and stops the plug-in. onEnable registers the serializable settings classes, loads the
 * configuration, loads the adapter for the running server version by name, picks a hologram
 * provider, notes which optional plug-ins are present, builds the managers and listeners, and
 * schedules the repeating tasks. If there is no adapter for the version, it disables itself and
 * stops there. The same instance serves the adapters as NPCApi, answering hologram id checks and
 * per-world NPC lookups.
 */
package com.lorvelio.servernpc;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.LocationSetting;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.API.ServerNPCAPI;
import com.lorvelio.servernpc.entities.EntityManager;
import com.lorvelio.servernpc.holograms.HologramProvider;
import com.lorvelio.servernpc.holograms.impl.cmi.CMIHologramProvider;
import com.lorvelio.servernpc.holograms.impl.decent.DecentHologramProvider;
import com.lorvelio.servernpc.holograms.impl.snake.SnakeHologramProvider;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.lorvelio.servernpc.listeners.Player.InteractListener;
import com.lorvelio.servernpc.listeners.Player.PlayerListener;
import com.lorvelio.servernpc.listeners.protocol.ProtocolListener;
import com.lorvelio.servernpc.listeners.server.MessagingSystem;
import com.lorvelio.servernpc.listeners.server.WorldListener;
import com.lorvelio.servernpc.managers.CMDManager;
import com.lorvelio.servernpc.managers.CallManager;
import com.lorvelio.servernpc.managers.ConfigManager;
import com.lorvelio.servernpc.merchant.MerchantConfig;
import com.lorvelio.servernpc.skincache.SkinCache;
import com.lorvelio.servernpc.tasks.HologramsTask;
import com.lorvelio.servernpc.tasks.MemoryLeaksTask;
import com.lorvelio.servernpc.tasks.NPCLookCloseTask;
import com.lorvelio.servernpc.tasks.NPCRenderTask;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.hooks.PAPI;
import com.lorvelio.servernpc.utils.player.StaffManager;

import java.util.Iterator;

import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class. Every part reaches the running instance through getInstance(); the
 * server adapters reach it as IServerNPC, and its NPCs through getApi().
 */
public class ServerNPC extends JavaPlugin implements IServerNPC, NPCApi {

    /**
     * Set at the start of onEnable and null before then; parts built later reach the plug-in
     * through it.
     */
    private static ServerNPC instance;
    /**
     * Built again on every enable, wrapping this instance.
     */
    private static ServerNPCAPI api;

    private ConfigManager configManager;
    private IEntityCreator entityCreator;
    private SkinCache skinCache;
    private CallManager callManager;
    private EntityManager entityManager;
    private HologramProvider hologramProvider;
    private StaffManager staffManager;
    private MerchantConfig merchants;
    private MessagingSystem messagingSystem;
    private ProtocolListener protocolListener;

    @Override
    public void onEnable() {
        instance = this;
        api = new ServerNPCAPI(this);
        // Registered before any file is read, since Bukkit can rebuild a typed section into
        // NPCSettings, LocationSetting or SkinData only once that class is registered, and
        // NPCSettings.deserialize casts its "Location" entry to LocationSetting.
        ConfigurationSerialization.registerClass(NPCSettings.class);
        ConfigurationSerialization.registerClass(LocationSetting.class);
        ConfigurationSerialization.registerClass(SkinData.class);

        // Both must exist before reload, which calls load on each of them.
        this.configManager = new ConfigManager();
        this.merchants = new MerchantConfig();
        reload();

        // The adapter for the running server version, from the package of that version's name.
        try {
            // Looks for a class named EntityCreator in package
            // com.lorvelio.servernpc.nms.<version> with a constructor taking IServerNPC; a missing
            // class or constructor, or a constructor that throws, lands in the catch.
            this.entityCreator = (IEntityCreator) Class.forName("com.lorvelio.servernpc.nms." + Statics.version + ".EntityCreator")
                    .getConstructor(IServerNPC.class).newInstance(this);
        } catch (ReflectiveOperationException ex) {
            Console.error("This server version (" + Statics.version + ") is not supported.");
            // Returning here leaves the adapter, provider, managers and listeners unset, which is
            // why onDisable checks them for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Holograms go to the hologram plug-in installed, else they are the plug-in's own.
        if (getServer().getPluginManager().isPluginEnabled("CMI")) {
            this.hologramProvider = new CMIHologramProvider(this);
            Statics.holographicImplementation = "CMI";
        } else if (getServer().getPluginManager().isPluginEnabled("DecentHolograms")) {
            this.hologramProvider = new DecentHologramProvider(this);
            Statics.holographicImplementation = "DecentHolograms";
        } else {
            this.hologramProvider = new SnakeHologramProvider(this);
            Statics.holographicImplementation = "ServerNPC";
        }
        // These flags are read once at enable, so a plug-in enabled later is not seen until the
        // next enable.
        Statics.placeholderApi = getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        Statics.AUTH_ME = getServer().getPluginManager().isPluginEnabled("AuthMe");
        Statics.labymodHook = getServer().getPluginManager().isPluginEnabled("LabyModAPI");

        this.skinCache = new SkinCache();
        this.skinCache.register();
        this.callManager = new CallManager(this);
        this.staffManager = new StaffManager(this);
        this.entityManager = new EntityManager(this);
        this.entityManager.register();

        this.messagingSystem = new MessagingSystem(this);
        // start returns the listener, which is kept so onDisable can unregister it.
        this.protocolListener = new ProtocolListener(this).start();
        // Command classes take the instance from getInstance when they are built, so this must
        // come after the instance is set.
        new CMDManager().load();
        getServer().getPluginManager().registerEvents(new InteractListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        // Both tasks run every 10 ticks, the first time after 10 ticks; at 20 ticks a second that
        // is twice a second.
        getServer().getScheduler().runTaskTimer(this, new NPCRenderTask(this), 10L, 10L);
        getServer().getScheduler().runTaskTimer(this, new NPCLookCloseTask(this), 10L, 10L);
        // First run after 1200 ticks, then every 6000; at 20 ticks a second, that is after one
        // minute and then every five minutes.
        getServer().getScheduler().runTaskTimer(this, new MemoryLeaksTask(this), 20L * 60, 20L * 60 * 5);
        // Hologram lines only change per player through placeholders.
        if (Statics.placeholderApi) {
            // Runs every 20 ticks, about once a second.
            getServer().getScheduler().runTaskTimer(this, new HologramsTask(), 20L, 20L);
        }

        Console.log("ServerNPC v" + getDescription().getVersion() + " enabled on " + Statics.version + ".");
    }

    @Override
    public void onDisable() {
        // These null checks cover a disable after the unsupported-version return, where these
        // fields were never set.
        if (this.entityManager != null) this.entityManager.unregister();
        if (this.protocolListener != null) this.protocolListener.unregister();
        Console.log("ServerNPC disabled.");
    }

    /**
     * Reads Settings.yml, Lang.yml and the merchants again; the NPCs stay as they are.
     */
    public void reload() {
        this.configManager.load();
        // Both flags are false when their key is missing.
        Statics.DEBUG = this.configManager.getSettings().getBoolean("Debug", false);
        Statics.cdMessage = this.configManager.getSettings().getBoolean("Cooldown Message", false);
        Statics.loadLang(this);
        this.merchants.load();
    }

    /**
     * What other plug-ins create and find NPCs through.
     */
    public static ServerNPCAPI getAPI() {
        return api;
    }

    public static ServerNPC getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return this.configManager;
    }

    public IEntityCreator getEntityCreator() {
        return this.entityCreator;
    }

    public SkinCache getSkinCache() {
        return this.skinCache;
    }

    public CallManager getCallManager() {
        return this.callManager;
    }

    public EntityManager getEntityManager() {
        return this.entityManager;
    }

    /**
     * Sends the player to another server of the BungeeCord network.
     */
    public void connect(Player player, String server) {
        // Writes the BungeeCord "Connect" request, the sub-channel name and then the target server
        // name, both as UTF strings, and sends it through the player on the "BungeeCord" channel.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Connect");
        out.writeUTF(server);
        player.sendPluginMessage(this, "BungeeCord", out.toByteArray());
    }

    public MessagingSystem getMessagingSystem() {
        return this.messagingSystem;
    }

    public MerchantConfig getMerchants() {
        return this.merchants;
    }

    public StaffManager getStaffManager() {
        return this.staffManager;
    }

    public HologramProvider getHologramProvider() {
        return this.hologramProvider;
    }

    @Override
    public NPCApi getApi() {
        // This class implements NPCApi itself, so it returns itself.
        return this;
    }

    @Override
    public String applyPlaceholders(Player player, String text) {
        // Builds a new PAPI on each call, which fills the text for that player.
        return new PAPI().build(player, text);
    }

    @Override
    public boolean isHologram(int entityID) {
        // Answers from the ids that HologramsTask holds statically.
        return HologramsTask.containsID(entityID);
    }

    @Override
    public Iterator<SnakeNPC> iterateNPCFromWorld(World world) {
        // NPCs are looked up by the world's name, not by the World object.
        return this.entityManager.getEntitiesInWorld(world.getName()).iterator();
    }
}
