// Stand-in for the LabyMod server API plug-in (LabyModAPI), loadable by name: it sends LabyMod
// messages to a player's client over its "labymod3:main" channel, where the console prints them.
package net.labymod.serverapi.bukkit;

import com.google.gson.JsonElement;

import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LabyModPlugin extends JavaPlugin {

    private static LabyModPlugin instance;

    public LabyModPlugin() {
        instance = this;
    }

    public static LabyModPlugin getInstance() {
        return instance;
    }

    public void sendServerMessage(Player player, String messageKey, JsonElement messageContents) {
        ((CraftServer) getServer()).print("[" + player.getName() + "] <- LabyMod{" + messageKey + ", " + messageContents + "}");
    }
}
