/*
 * Opens the inventory menu in which a player equips a named NPC. It first checks the argument
 * count, that the sender is a player, and that the NPC exists in the settings.
 */
package com.lorvelio.servernpc.Command.SubCommands;

import com.lorvelio.servernpc.Command.SubCommand;
import com.lorvelio.servernpc.Menus.SubMenus.InventoryMenu;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Lang;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Equip extends SubCommand {

    public Equip(ServerNPC plugin) {
        super(plugin, "Equip", "equip", "Equip a NPC", "/npc &6equip &e{NPC Name}");
    }

    @Override
    public boolean onSubCommand(String sub, CommandSender sender, String[] args) {
        // The argument count is checked before the sender type, so the console with no name gets
        // help rather than the refusal.
        if (args.length < 2) {
            sendHelp(sender);
            return false;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(c(Lang.YOU_CANT_DO_THIS));
            return false;
        }

        Player player = (Player) sender;
        String npcName = args[1];

        if (!plugin.getNpcManager().getSettings().isNPCExist(npcName)) {
            player.sendMessage(c("&aNPC named '" + npcName + "' don't exist"));
            return false;
        }

        new InventoryMenu(plugin, npcName).open(player);

        return false;
    }
}
