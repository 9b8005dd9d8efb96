/*
 * Maps a plugin and a bare name to a YAML file in the plugin's data folder; each call builds that
 * path fresh and keeps no cached state.
 */
package com.lorvelio.servernpc.Configurations;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class ConfigFinder {
    /**
     * Loads the file and writes it straight back, so a missing file gets written as an empty
     * configuration. An IOException is only printed.
     */
    public void saveConfig(Plugin plugin, String name) {
        File dataFolder = plugin.getDataFolder();
        File cfgFile = new File(dataFolder, name + ".yml");
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(cfgFile);
        try {
            cfg.save(cfgFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call parses the file anew, so edits to the returned object reach disk only if it is
     * saved to the getFile path.
     */
    public FileConfiguration getConfig(Plugin plugin, String name) {
        File dataFolder = plugin.getDataFolder();
        File cfgFile = new File(dataFolder, name + ".yml");
        return YamlConfiguration.loadConfiguration(cfgFile);
    }

    public File getFile(Plugin plugin, String name) {
        File dataFolder = plugin.getDataFolder();
        File cfgFile = new File(dataFolder, name + ".yml");
        return cfgFile;
    }
}
