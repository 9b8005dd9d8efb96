/*
 * Toggles whether an NPC is seated. The stored flag is flipped and the NPC is saved, then the
 * player gets a message. A failed save is only logged.
 */
package com.lorvelio.servernpc.command.actions;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;

import java.util.logging.Level;

import lombok.SneakyThrows;

import org.bukkit.entity.Player;

@Command(names = { "sit" })
public class SitCMD implements CommandClass {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    @Command(names = { "" })
    public void onSit(@Sender Player player, @Named("NPC Name") SnakeNPC npc) {

        // Negating the stored flag makes repeated runs alternate, e.g. false becomes true, then
        // false again.
        boolean seated = !npc.getSettings().isSeated();

        npc.getSettings().setSeated(seated);
        save(npc);
        player.sendMessage("Trying to sit the NPC...");
    }

    // Checked exceptions from npc.save() pass through unchecked via SneakyThrows.
    @SneakyThrows
    private void save(SnakeNPC npc) {
        if (!npc.save()) {
            this.serverNPC.getLogger().log(Level.SEVERE, "Can't save your NPC " + npc.getDisplayName());
        }
    }


}
