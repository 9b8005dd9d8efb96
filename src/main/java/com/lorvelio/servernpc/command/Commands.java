/*
 * Routes the servernpc command to sub-commands held in a static map keyed by lower-case name. The
 * constructor builds each sub-command object. onCommand first checks the npc.admin permission. It
 * then passes the first argument to execute, which looks it up in subCommandMap and hands over the
 * whole argument array. With no arguments, a player gets the main menu and any other sender gets
 * the help list, which is also the reply to an unknown name.
 */
package com.lorvelio.servernpc.Command;

import com.google.common.collect.Maps;
import com.lorvelio.servernpc.Command.SubCommands.Action;
import com.lorvelio.servernpc.Command.SubCommands.Create;
import com.lorvelio.servernpc.Command.SubCommands.DebugPackets;
import com.lorvelio.servernpc.Command.SubCommands.Delete;
import com.lorvelio.servernpc.Command.SubCommands.Equip;
import com.lorvelio.servernpc.Command.SubCommands.Glowing;
import com.lorvelio.servernpc.Command.SubCommands.Holograms;
import com.lorvelio.servernpc.Command.SubCommands.List;
import com.lorvelio.servernpc.Command.SubCommands.LookClose;
import com.lorvelio.servernpc.Command.SubCommands.LookRange;
import com.lorvelio.servernpc.Command.SubCommands.MoveHere;
import com.lorvelio.servernpc.Command.SubCommands.NameTag;
import com.lorvelio.servernpc.Command.SubCommands.Reload;
import com.lorvelio.servernpc.Command.SubCommands.Sit;
import com.lorvelio.servernpc.Command.SubCommands.Skin;
import com.lorvelio.servernpc.Command.SubCommands.Test;
import com.lorvelio.servernpc.Menus.MainMenu;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Console;
import com.lorvelio.servernpc.Utils.Lang;
import com.lorvelio.servernpc.Utils.Statics;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor {

    /**
     * Static, so it is shared by every Commands instance; dispatch and help both read only this
     * map, so a sub-command with no entry here can neither run nor be listed.
     */
    public static Map<String, SubCommand> subCommandMap = Maps.newHashMap();
    private ServerNPC plugin;

    public Commands(ServerNPC plugin){
        this.plugin = plugin;
        new Create(plugin);
        new Delete(plugin);
        new List(plugin);
        new Reload(plugin);
        new Action(plugin);
        new Equip(plugin);
        new Holograms(plugin);
        new Skin(plugin);
        new LookClose(plugin);
        new Skin(plugin);
        new MoveHere(plugin);
        new Glowing(plugin);
        new NameTag(plugin);
        new LookRange(plugin);
        // Sit is built only when Statics.BETA is set; Test and DebugPackets below only when the
        // plugin runs in debug mode.
        if (Statics.BETA){
            new Sit(plugin);
        }
        if (plugin.isDebug()) {
            Console.debug("Loading dev commands.");
            new Test(plugin);
            new DebugPackets(plugin);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            // Without npc.admin the sender gets the permission message and false, which Bukkit
            // answers by also sending the command's usage text.
            if (sender.hasPermission("npc.admin")) {
                if (!command.getName().equalsIgnoreCase("servernpc")) {
                    return false;
                }
                if (args.length >= 1) {
                    // The name is lower-cased only for the lookup; args still holds it at index 0,
                    // so each sub-command reads its own arguments from index 1.
                    execute(sender, args[0].toLowerCase(), args);
                    return true;
                } else if (sender instanceof Player) {
                    new MainMenu(plugin).open((Player) sender);
                    return true;
                } else {
                    sendHelpMSG(sender);
                    return true;
                }
            }
            sender.sendMessage(c(String.format(Lang.NEED_PERMISSION, "npc.admin")));
            return false;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    public void execute(CommandSender sender, String sub, String[] args) {
        if (!subCommandMap.containsKey(sub)) {
            sendHelpMSG(sender);
            return;
        }
        subCommandMap.get(sub).onSubCommand(sub, sender, args);
    }


    private void sendHelpMSG(CommandSender sender) {
        sender.sendMessage(c(Lang.PREFIX_INGAME + "v" + plugin.getDescription().getVersion()));
        // One line per map entry; a HashMap keeps no fixed order, so the listed order may differ
        // from the order of construction.
        subCommandMap.values().forEach(subCommand -> sender.sendMessage(c(String.format("&2➠ &f%s &8|&f %s", subCommand.getHelp(), subCommand.getDescription()))));
    }


    protected String c(String str) {
        return ChatColor.translateAlternateColorCodes('&', str);
    }


}
