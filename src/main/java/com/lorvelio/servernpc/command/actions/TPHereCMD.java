/*
 * Moves an NPC to the player's current position. The player's location is wrapped in a
 * LocationSetting and stored, and the NPC is saved. It is then reloaded by file name so the result
 * can be reported to the player.
 */
package com.lorvelio.servernpc.command.actions;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.sub.LocationSetting;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;

import java.util.logging.Level;

import lombok.SneakyThrows;

import org.bukkit.entity.Player;

@Command(names = { "tphere", "move", "movehere" })
public class TPHereCMD implements CommandClass {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    @Command(names = { "" })
    public void onMoveHere(@Sender Player player, @Named("NPC Name") SnakeNPC npc) {

        npc.getSettings().setLocation(new LocationSetting(player.getLocation()));

        // save() only logs a failed save, so the reload below runs either way.
        save(npc);

        // The reload uses the file name; if it fails the NPC has still been saved at its new
        // location.
        if (this.serverNPC.getEntityManager().reloadNPC(npc.getFileName()))
            player.sendMessage(Statics.color(String.format("&AMoved %s to your location", npc.getDisplayName())));
        else
            player.sendMessage("Error :(");

    }

    // SneakyThrows passes checked exceptions from npc.save() through without a throws clause.
    @SneakyThrows
    private void save(SnakeNPC npc) {
        if (!npc.save()) {
            this.serverNPC.getLogger().log(Level.SEVERE, "Can't save your NPC " + npc.getDisplayName());
        }
    }


}
