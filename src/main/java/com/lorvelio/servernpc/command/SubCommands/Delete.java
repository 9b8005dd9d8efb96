/*
 * Deletes a saved NPC by name through the NPC manager, whose removeNPC reports whether the name
 * was found.
 */
package com.lorvelio.servernpc.Command.SubCommands;

import com.lorvelio.servernpc.Command.SubCommand;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Lang;

import java.io.IOException;

import org.bukkit.command.CommandSender;

public class Delete extends SubCommand {

    private ServerNPC plugin;

    public Delete(ServerNPC plugin){
        super(plugin,"Delete", "delete", "Delete created NPC", "/npc &6delete &e{NPC Name}");
        this.plugin = plugin;
    }

    @Override
    public boolean onSubCommand(String sub, CommandSender sender, String[] args) {

        if (args.length < 2) {
            sendHelp(sender);
            return false;
        }

        String npcName = args[1];

        try {
            // False means no NPC had that name. An IOException is only printed to the log, and the
            // sender then gets no message at all.
            if (plugin.getNpcManager().removeNPC(npcName)){
                sender.sendMessage(c(String.format(Lang.NPC_DELETED, npcName)));
            }else{
                sender.sendMessage(c(String.format(Lang.NPC_DONT_EXIST, npcName)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns false on every path; Commands.execute ignores it.
        return false;
    }
}
