/*
 * Loads and saves Settings.yml in the plugin data folder. It also exposes the per-NPC YAML files
 * of the "Database" subfolder through the base class helpers. load must run before getSettings or
 * save, since settings and settingsFile stay null until then.
 */
package com.lorvelio.servernpc.managers;

import com.lorvelio.servernpc.ServerNPC;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager extends AbstractFolderConfig {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    private FileConfiguration settings;
    private File settingsFile;

    public ConfigManager() {
        super("Database");
    }

    public void load() {
        final File dataFolder = this.serverNPC.getDataFolder();
        this.settingsFile = new File(dataFolder, "Settings.yml");
        // The default Settings.yml is copied when the data folder was just created or the file is
        // gone.
        if (dataFolder.mkdir() || !this.settingsFile.exists()) {
            // With replace set to false, an existing Settings.yml is not overwritten.
            this.serverNPC.saveResource("Settings.yml", false);
        }

        this.settings = YamlConfiguration.loadConfiguration(this.settingsFile);
    }


    public File[] getNPCFiles() {
        return this.getFiles();
    }

    /**
     * Errors from creating the file propagate to the caller unchanged.
     */
    public File getNPCFile(String fileName) {
        try {
            return this.getFile(fileName);
        } catch (final Throwable throwable) {
            throw throwable;
        }
    }

    public boolean existNPCFile(String fileName) {
        return this.fileExists(fileName);
    }

    public boolean deleteNPCFile(String fileName) {
        return this.deleteFile(fileName);
    }

    /**
     * Write failures are printed rather than thrown, and the in-memory settings remain as they
     * are.
     */
    public void save() {
        try {
            this.settings.save(this.settingsFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public FileConfiguration getSettings() {
        return this.settings;
    }

    public File getSettingsFile() {
        return this.settingsFile;
    }

}
