/*
 * Sets how far away an NPC is rendered. The distance is stored in the NPC's render settings and
 * the NPC is saved. The player is told the new value only when the save succeeds; otherwise the
 * failure is logged at SEVERE.
 */
package com.lorvelio.servernpc.command.actions;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.OptArg;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Range;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;

import java.util.logging.Level;

import lombok.SneakyThrows;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

@Command(names = { "render" })
public class RenderCMD implements CommandClass {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    // SneakyThrows lets any checked exception from npc.save() leave the method without a throws
    // clause.
    @SneakyThrows
    @Command(names = { ""} )
    public void onLookClose(@Sender Player player, @Named("NPC Name") SnakeNPC npc, @Named("Range") @OptArg("0") @Range(min = 5, max = 64) Double distance) {
        npc.getSettings().getRenderSettings().setRenderDistance(distance);
        if (!npc.save()) {
            this.serverNPC.getLogger().log(Level.SEVERE, "Can't save your NPC " + npc.getFileName());
        } else {
            // Sent without colour translation, with only the value shown in green.
            player.sendMessage("Render distance changed to " + ChatColor.GREEN + distance);
        }
    }


}
