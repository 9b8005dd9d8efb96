package com.lorvelio.servernpc;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.LocationSetting;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.managers.ConfigManager;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;

import java.util.Collections;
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

    private static ServerNPC instance;

    private ConfigManager configManager;
    private IEntityCreator entityCreator;

    @Override
    public void onEnable() {
        instance = this;
        ConfigurationSerialization.registerClass(NPCSettings.class);
        ConfigurationSerialization.registerClass(LocationSetting.class);
        ConfigurationSerialization.registerClass(SkinData.class);

        this.configManager = new ConfigManager();
        this.configManager.load();
        Statics.DEBUG = this.configManager.getSettings().getBoolean("Debug", false);
        Statics.loadLang(this);

        // The adapter for the running server version, from the package of that version's name.
        try {
            this.entityCreator = (IEntityCreator) Class.forName("com.lorvelio.servernpc.nms." + Statics.version + ".EntityCreator")
                    .getConstructor(IServerNPC.class).newInstance(this);
        } catch (ReflectiveOperationException ex) {
            Console.error("This server version (" + Statics.version + ") is not supported.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Console.log("ServerNPC v" + getDescription().getVersion() + " enabled on " + Statics.version + ".");
    }

    @Override
    public void onDisable() {
        Console.log("ServerNPC disabled.");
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

    @Override
    public NPCApi getApi() {
        return this;
    }

    @Override
    public String applyPlaceholders(Player player, String text) {
        return text;
    }

    @Override
    public boolean isHologram(int entityID) {
        return false;
    }

    @Override
    public Iterator<SnakeNPC> iterateNPCFromWorld(World world) {
        return Collections.emptyIterator();
    }
}
