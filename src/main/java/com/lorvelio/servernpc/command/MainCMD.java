/*
 * Handles the /npc command and its aliases for holders of npc.admin. With no sub-command, a player
 * gets the Main Page. create makes an NPC file at the player's location after checking the name's
 * length and whether the skin is a placeholder, delete removes an NPC by name, and the merchant
 * group opens a merchant. The other sub-commands live in their own classes.
 */
package com.lorvelio.servernpc.command;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.command.actions.ReloadCMD;
import com.lorvelio.servernpc.command.actions.RenameCMD;
import com.lorvelio.servernpc.command.actions.RenderCMD;
import com.lorvelio.servernpc.command.actions.SitCMD;
import com.lorvelio.servernpc.command.actions.SkinCMD;
import com.lorvelio.servernpc.command.actions.TPHereCMD;
import com.lorvelio.servernpc.menu.MainMenu;
import com.lorvelio.servernpc.merchant.MerchantConfig;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.SubCommandClasses;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /npc command (/snpc, /servernpc) for holders of npc.admin: alone it opens the Main Page;
 * its sub-commands create, delete and change NPCs, reload, and open merchants.
 */
@Command(names = { "npc", "snpc", "servernpc" }, permission = "npc.admin")
@SubCommandClasses({ ReloadCMD.class, RenameCMD.class, RenderCMD.class, SitCMD.class, SkinCMD.class, TPHereCMD.class, MainCMD.MerchantCMD.class })
public class MainCMD implements CommandClass {

    // Taken when the command class is built, so it must be built after the plug-in's instance is
    // set.
    private final ServerNPC serverNPC = ServerNPC.getInstance();

    @Command(names = { "" })
    public void onMain(@Sender Player player) {
        new MainMenu().open(player);
    }

    @Command(names = { "create" })
    public void onCreate(@Sender Player player, @Named("Name") String name, @Named("Skin/Mob") String skin) {
        // Names over 16 characters are refused; a 17-character name gets the NPC_DONT_16 message
        // filled with the name and 17.
        if (name.length() > 16) {
            player.sendMessage(Statics.color(String.format(Lang.NPC_DONT_16, name, name.length())));
            return;
        }

        // A skin written as a placeholder, such as "%player_name%", makes holder true; a plain
        // skin or mob name gives false.
        boolean holder = isHolder(skin);
        // createNPCFile returns false when the name is already taken.
        if (this.serverNPC.getEntityManager().createNPCFile(name, skin, holder, player.getLocation())) {
            player.sendMessage(Statics.color(String.format(Lang.NPC_CREATED, name)));
        } else {
            player.sendMessage(Statics.color(String.format(Lang.NPC_ALREADY_EXIST, name)));
        }
    }

    @Command(names = { "delete" })
    public void onDelete(@Sender CommandSender sender, @Named("NPC Name") String npcName) {
        // removeNPC returning false means no NPC file has that name.
        if (this.serverNPC.getEntityManager().removeNPC(npcName)) {
            sender.sendMessage(Statics.color(String.format(Lang.NPC_DELETED, npcName)));
        } else {
            sender.sendMessage(Statics.color(String.format(Lang.NPC_DONT_EXIST, npcName)));
        }
    }

    private boolean isHolder(String holderStr) {
        // The PlaceholderAPI check comes first, so its class is only called while that plug-in is
        // enabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        // The cheap % checks run first and short-circuit: "%abc" fails at endsWith and never
        // reaches containsPlaceholders.
        return holderStr.startsWith("%") && holderStr.endsWith("%") && PlaceholderAPI.containsPlaceholders(holderStr);
    }

    /**
     * The merchants of the "merchants" folder; alone it lists its sub-commands.
     */
    @Command(names = { "merchant", "merchants" })
    public static class MerchantCMD implements CommandClass {

        @Command(names = { "open" })
        public void onOpen(@Sender Player player, @Named("Merchant") MerchantConfig.Searcher merchant) {
            // The merchant argument arrives already resolved as a MerchantConfig.Searcher; this
            // method only passes the player to its open.
            merchant.open(player);
        }
    }
}
