// Stand-in for the AuthMe plug-in itself, loadable by name: its /login command logs the player in
// (see AuthMeApi), and a player who leaves is logged out.
package fr.xephi.authme;

import fr.xephi.authme.api.v3.AuthMeApi;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AuthMe extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        ((CraftServer) getServer()).getCommandMap().register("authme", new Command("login") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!(sender instanceof Player) || args.length != 1) {
                    sender.sendMessage("Usage: /login <password>");
                    return false;
                }
                // No password check or registration here; AuthMe checks the password against the
                // player's account.
                AuthMeApi.getInstance().forceLogin((Player) sender);
                sender.sendMessage("Successful login!");
                return true;
            }
        });
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        AuthMeApi.getInstance().forceLogout(event.getPlayer());
    }
}
