// Stand-in for the Bukkit API of a 1.20.6 server: creates a plug-in from its plugin.yml, with
// the data folder plugins/<name>.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPluginLoader {

    public static Plugin loadPlugin(Server server, InputStream pluginYml, File pluginsFolder) throws ReflectiveOperationException {
        return loadPlugin(server, new PluginDescriptionFile(pluginYml), pluginsFolder);
    }

    public static Plugin loadPlugin(Server server, PluginDescriptionFile description, File pluginsFolder) throws ReflectiveOperationException {
        JavaPlugin.pending.set(new Object[]{server, description, new File(pluginsFolder, description.getName())});
        try {
            return (Plugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.pending.remove();
        }
    }
}
