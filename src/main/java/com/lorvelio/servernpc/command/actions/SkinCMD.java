/*
 * Changes an NPC's skin to a player or mob name, or to a PlaceholderAPI placeholder. The value is
 * checked, then stored in the settings together with a flag saying whether it is a placeholder.
 * The NPC is then saved and reloaded, and the outcome is reported to the sender. The sender may be
 * any command sender, not only a player.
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
import com.lorvelio.servernpc.utils.exception.InvalidCharacterException;

import java.util.logging.Level;

import lombok.SneakyThrows;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

@Command(names = { "skin" })
public class SkinCMD implements CommandClass {

    private final ServerNPC serverNPC = ServerNPC.getInstance();

    @SneakyThrows
    @Command(names = {"" } )
    public void onSkinChange(@Sender CommandSender sender, @Named("NPC Name") SnakeNPC npc, @Named("Skin/Mob") String skin) {
        // A percent sign is accepted only when the whole value is a recognised placeholder. For
        // example, %player_name% passes with PlaceholderAPI enabled, but any % without a
        // recognised placeholder throws InvalidCharacterException.
        boolean holder = isHolder(skin);
        if (!holder && skin.contains("%"))
            throw new InvalidCharacterException("Invalid character in the Skin of player, please verify if you have PlaceholderAPI Correct installed.");
        npc.getSettings().setSkin(skin);
        npc.getSettings().holder(holder);
        sender.sendMessage(Statics.color(String.format(Lang.NPC_SKIN_CHANGE_TRY, npc.getDisplayName())));
        save(npc);
        // The reload looks the NPC up by its file name, as the other commands do.
        if (this.serverNPC.getEntityManager().reloadNPC(npc.getFileName()))
            sender.sendMessage(Statics.color(String.format(Lang.NPC_SKIN_CHANGE_SUCCESS, npc.getDisplayName())));
        else
            sender.sendMessage(Statics.color(String.format(Lang.NPC_SKIN_CHANGE_ERROR, npc.getDisplayName())));

    }

    private boolean isHolder(String skin) {
        // Without PlaceholderAPI enabled, no value counts as a placeholder, and the PlaceholderAPI
        // call below is skipped.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        return skin.startsWith("%") && skin.endsWith("%") && PlaceholderAPI.containsPlaceholders(skin);
    }

    // Checked exceptions from npc.save() escape unchecked through SneakyThrows. A false result is
    // only logged.
    @SneakyThrows
    private void save(SnakeNPC npc) {
        if (!npc.save()) {
            this.serverNPC.getLogger().log(Level.SEVERE, "Can't save your NPC " + npc.getDisplayName());
        }
    }


}
