/*
 * Renames the file behind an NPC. The new name is first written into the NPC's settings, then the
 * entity manager is asked to rename the file using the old name.
 */
package com.lorvelio.servernpc.command.actions;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;

import org.bukkit.entity.Player;

@Command(names = { "rename" })
public class RenameCMD implements CommandClass {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    @Command(names = {""})
    public void onRename(@Sender Player player, @Named("NPC Name") SnakeNPC npc, @Named("File Name") String fileName) {

        // Kept before the setting is changed, so the old name can still be handed to renameFile
        // and shown in the messages.
        String oldFileName = npc.getFileName();
        npc.getSettings().setFileName(fileName);
        // renameFile gets the NPC, now carrying its new name, plus the old name. A false result
        // ends the command with an error message.
        if (!this.serverNPC.getEntityManager().renameFile(npc, oldFileName)) {
            player.sendMessage(Statics.color("&cCan't remove the old file name &e" + oldFileName));
            return;
        }

        player.sendMessage(Statics.color("&cFile name updated from &e" + oldFileName + "&c to &e" + fileName));
    }


}
