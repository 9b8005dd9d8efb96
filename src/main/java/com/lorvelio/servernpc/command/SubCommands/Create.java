/*
 * Creates and saves a new NPC at the player's current location, using the third argument as a skin
 * name, MineSkin id or PlaceholderAPI placeholder. Only players may run it, since the location
 * comes from the sender. Names over 16 characters are refused before anything is saved.
 */
package com.lorvelio.servernpc.Command.SubCommands;

import com.lorvelio.servernpc.Command.SubCommand;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Lang;

import java.io.IOException;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Create extends SubCommand {

    private ServerNPC plugin;

    public Create(ServerNPC plugin){
        super(plugin,"Create", "create", "Create new NPC", "/npc &6create &e{Name} &a{username/mineskinID}");
        this.plugin = plugin;
    }

    @Override
    public boolean onSubCommand(String sub, CommandSender sender, String[] args) {
        if (!(sender instanceof Player)){
            sender.sendMessage(c(Lang.YOU_CANT_DO_THIS));
            return false;
        }
        Player player = (Player) sender;
        if (args.length < 3) {
            sendHelp(sender);
            return false;
        }
        String name = args[1];
        String skinOrName = args[2];
        Location location = player.getLocation();


        // Example: a 17-letter name is refused, and the message is filled with the name and 17.
        if (name.length() > 16){
            player.sendMessage(c(String.format(Lang.NPC_DONT_16, name, name.length())));
            return true;
        }

        boolean holder = isHolder(skinOrName);
        try {
            // saveNPC returns false when the name is already taken. An IOException is printed to
            // the log and the player is told the NPC was not saved.
            if(plugin.getNpcManager().saveNPC(name, skinOrName, holder, location)){
                player.sendMessage(c(String.format(Lang.NPC_CREATED, name)));
            }else{
                player.sendMessage(c(String.format(Lang.NPC_ALREADY_EXIST, name)));
            }
        } catch (IOException e) {
            player.sendMessage(c("&cError saving the NPC &e" + name + "&c."));
            e.printStackTrace();
        }

        return false;
    }

    private boolean isHolder(String holderStr) {
        // The plugin check comes first, so PlaceholderAPI is only called when it is enabled. A
        // source such as %player_name% counts only when it starts and ends with % and
        // PlaceholderAPI finds a placeholder in it; Steve never counts.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        return holderStr.startsWith("%") && holderStr.endsWith("%") && PlaceholderAPI.containsPlaceholders(holderStr);
    }
}
