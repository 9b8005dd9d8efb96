// Stand-in for the PlaceholderAPI plug-in itself, so the server can load it by name.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
