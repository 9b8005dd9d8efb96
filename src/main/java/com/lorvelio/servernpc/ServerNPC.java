package com.lorvelio.servernpc;

import com.lorvelio.servernpc.managers.ConfigManager;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;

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
