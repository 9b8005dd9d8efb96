// Stand-in for the Bukkit API of a 1.20.6 server: the base class of a plug-in's main class. The
// server's loader hands each new instance its description, data folder and server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    static ThreadLocal<Object[]> pending = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Server server;
    private final Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
        Object[] init = pending.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        this.server = (Server) init[0];
        this.description = (PluginDescriptionFile) init[1];
        this.dataFolder = (File) init[2];
        this.logger = new PluginLogger(this);
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Public here, while Bukkit's setEnabled is protected and final; the stub's PluginManager
     * calls it to run onEnable or onDisable.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        // Returns silently when the file exists, where Bukkit logs a warning that it already
        // exists.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
