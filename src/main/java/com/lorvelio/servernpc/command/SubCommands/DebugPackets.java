/*
 * Debug sub-command taking an output or incoming type; when a type is given it reads it and
 * returns false without sending anything.
 */
package com.lorvelio.servernpc.Command.SubCommands;

import com.lorvelio.servernpc.Command.SubCommand;
import com.lorvelio.servernpc.ServerNPC;

import org.bukkit.command.CommandSender;

public class DebugPackets extends SubCommand {

    public DebugPackets(ServerNPC plugin) {
        super(plugin, "DebugPackets", "packets","Debug incoming and outputting channel packets.", "Use /npc &cpackets &b{output/incoming}");
    }

    @Override
    public boolean onSubCommand(String sub, CommandSender sender, String[] args) {
        // Without the type argument only the help text is sent.
        if (args.length < 2){
            sendHelp(sender);
            return false;
        }

        String type = args[1];
        return false;
    }
}
