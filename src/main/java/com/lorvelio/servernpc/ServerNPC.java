package com.lorvelio.servernpc;

import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.settings.sub.LocationSetting;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.managers.ConfigManager;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;

import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class. Every part reaches the running instance through getInstance().
 */
public class ServerNPC extends JavaPlugin {

    private static ServerNPC instance;

    private ConfigManager configManager;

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
}
