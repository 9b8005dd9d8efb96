// Stand-in for the DecentHolograms plug-in itself, so the server can load it by name.
package eu.decentsoftware.holograms.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public class DecentHolograms extends JavaPlugin {
}
