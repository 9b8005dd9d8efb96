/*
 * Caches skin data in memory under keys of the form lower-cased type name, a hyphen, then the
 * lower-cased name. Each key is mirrored to its own YAML file in the "skins" folder under the path
 * "skin". register fills the map from those files and deletes unreadable ones. getSkin and setSkin
 * build keys the same way, and setSkin writes through to disk. handleUpdates re-fetches
 * auto-updating skins from the call manager and rewrites their files.
 */
package com.lorvelio.servernpc.skincache;

import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.managers.AbstractFolderConfig;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.enums.CommandSkinType;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

@SuppressWarnings("DuplicatedCode")
public class SkinCache extends AbstractFolderConfig {

    /**
     * A concurrent map, so handleUpdates can iterate it while setSkin adds entries without a
     * ConcurrentModificationException.
     */
    private final Map<String, SkinData> skinCache = new ConcurrentHashMap<>();

    public SkinCache() {
        super("skins");
    }

    public void register() {
        File[] files = getFiles();

        Console.log("Loading " + files.length + " skins from cache.");

        for (File file : files) {
            // The file name without ".yml", lower-cased, is the map key. It has the same form
            // setSkin builds, so loaded entries are found by getSkin.
            String key = file.getName().replace(".yml", "").toLowerCase();
            FileConfiguration configuration;

            try {
                configuration = YamlConfiguration.loadConfiguration(file);
            } catch (Exception e) {
                Console.debug("Failed to load skin file: " + key, e.getMessage());
                // A failed load and a file without a "skin" entry are both deleted, so bad files
                // do not come back on the next start.
                deleteFile(key);
                continue;
            }

            if (!configuration.contains("skin")) {
                Console.debug("Invalid skin file: " + key);
                deleteFile(key);
            } else {
                // This cast requires the stored value to deserialize as SkinData.
                SkinData skinData = (SkinData) configuration.get("skin");
                Console.debug("Loaded skin data for " + key + " to cache.");
                skinCache.put(key, skinData);
            }
        }
    }

    public SkinData getSkin(String name, CommandSkinType type) {
        // For the name "Steve" the key is the lower-cased type name followed by "-steve", so
        // lookups ignore case.
        name = type.name().toLowerCase() + "-" + name.toLowerCase();
        Console.debug("Fetching skin data for " + name + " from cache.");
        return skinCache.getOrDefault(name, null);
    }

    public void setSkin(String name, CommandSkinType type, SkinData skinData) {
        name = type.name().toLowerCase() + "-" + name.toLowerCase();
        Console.debug("Setting skin data for " + name + " to cache.");
        skinCache.put(name, skinData);
        saveSkin(name, skinData);
    }

    private void saveSkin(String skin, SkinData skinData) {
        File file = getFile(skin);
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        config.set("skin", skinData);

        try {
            config.save(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleUpdates() {
        for (Map.Entry<String, SkinData> entry : skinCache.entrySet()) {
            String key = entry.getKey();

            if (!key.contains("-")) {
                continue;
            }

            // A key with more than one hyphen splits into more than two parts and is skipped.
            // Names that contain a hyphen are therefore never refreshed.
            String[] split = key.split("-");

            if (split.length != 2) {
                continue;
            }

            String skin = split[1];

            // Entries whose key contains "mineskin" are skipped, and so are entries whose data has
            // auto-update turned off.
            if (key.contains("mineskin") || !entry.getValue().isAutoUpdate()) {
                continue;
            }

            SkinData data;

            try {
                data = ServerNPC.getInstance().getCallManager().getSkin(skin);
            } catch (IOException e) {
                Console.debug("Failed to re-fetch skin data for " + key + " due to IOException.", e.getMessage());
                data = null;
            }

            // A failed or empty fetch leaves the stored file as it is.
            if (data == null) {
                continue;
            }

            Console.debug("Updating skin data for " + key + " due to cache update.");

            // Only the file is rewritten here. The map entry keeps its old value until the files
            // are loaded again.
            saveSkin(key, data);
        }

    }

}
