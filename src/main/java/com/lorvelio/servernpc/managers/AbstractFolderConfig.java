/*
 * Base for configs kept as one YAML file per entry inside a named subfolder of the plugin data
 * folder. A subclass passes the folder name. Each accessor recreates the folder if it is missing,
 * and fileOf maps entry names to file paths. mkdir creates only the last directory level.
 */
package com.lorvelio.servernpc.managers;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;

import java.io.File;

import lombok.SneakyThrows;

public abstract class AbstractFolderConfig {

    private final File configFolder;

    protected AbstractFolderConfig(String configName) {
        final File dataFolder = ServerNPC.getInstance().getDataFolder();
        this.configFolder = new File(dataFolder, configName);
        if (this.configFolder.mkdir()) {
            Console.log("Created " + configName + " Folder.");
        }
    }

    protected File[] getFiles() {
        if (this.configFolder.mkdir()) {
            Console.log("Created folder " + this.configFolder.getPath());
        }
        // listFiles returns null if the folder cannot be listed.
        return this.configFolder.listFiles();
    }

    @SneakyThrows
    protected File getFile(String fileName) {
        if (this.configFolder.mkdir()) {
            Console.log("Created folder " + this.configFolder.getPath());
        }
        final File file = this.fileOf(fileName);
        try {
            if (file.createNewFile()) {
                Console.debug("Created file at " + file.getPath());
            }
        } catch (final Throwable throwable) {
            throw throwable;
        }
        return file;
    }

    protected boolean fileExists(String fileName) {
        return this.fileOf(fileName).exists();
    }

    protected boolean deleteFile(String fileName) {
        return this.fileOf(fileName).delete();
    }

    private File fileOf(String fileName) {
        // Names are lowercased, cut to 16 characters and given ".yml". For example,
        // "VillagerGuardAlpha01" becomes "villagerguardalp.yml". Names that differ only in case or
        // after the 16th character share one file.
        return new File(this.configFolder, fileName.toLowerCase().substring(0, Math.min(fileName.length(), 16)) + ".yml");
    }

    public File getConfigFolder() {
        return this.configFolder;
    }
}
