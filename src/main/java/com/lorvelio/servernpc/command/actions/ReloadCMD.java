/*
 * Handles the reload subcommands, each run by a player. One reloads the plugin and then every
 * entity, one reloads only the plugin, and one reloads a single NPC by its file name. Each reports
 * the outcome in chat.
 */
package com.lorvelio.servernpc.command.actions;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;

import org.bukkit.entity.Player;

@Command(names = { "reload" })
public class ReloadCMD implements CommandClass {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    @Command(names = { "all" })
    public void onReloadAll(@Sender Player player) {

        // Runs before the entity manager's reloadAll, so entities are reloaded only after the
        // plugin's own reload returns.
        serverNPC.reload();
        this.serverNPC.getEntityManager().reloadAll();
        player.sendMessage(Statics.color("&eAll configurations, NPCs, holograms, and skins have been reloaded."));

    }

    @Command(names = { "config" })
    public void onReloadConfig(@Sender Player player) {
        serverNPC.reload();

        player.sendMessage(Statics.color(Lang.CONFIG_RELOADED_SUCCESS));
    }

    @Command(names = { "single", "npc", "entity" })
    public void onReload(@Sender Player player, @Named("NPC Name") SnakeNPC npc) {

        // reloadNPC reports the result as a boolean. The same file name fills the %s in either
        // language message.
        if (this.serverNPC.getEntityManager().reloadNPC(npc.getFileName()))
            player.sendMessage(Statics.color(String.format(Lang.NPC_RELOAD_SUCCESS, npc.getFileName())));
        else
            player.sendMessage(Statics.color(String.format(Lang.NPC_RELOAD_ERROR, npc.getFileName())));

    }


}
