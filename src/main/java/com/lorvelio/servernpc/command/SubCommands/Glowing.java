/*
 * Toggles an NPC's glowing effect and sets its glow color from a one-character chat color code. It
 * checks the NPC, the code and the server version in that order. It then updates the in-memory
 * settings, the live entity and the saved file.
 */
package com.lorvelio.servernpc.Command.SubCommands;

import com.google.common.collect.Lists;
import com.lorvelio.servernpc.Command.SubCommand;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Lang;
import com.lorvelio.servernpc.Utils.Statics;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Glowing extends SubCommand {

    /**
     * Filled once in the constructor and only shown after an unknown code.
     */
    private java.util.List<String> colorCodes = Lists.newArrayList();

    public Glowing(ServerNPC plugin) {
        super(plugin, "Glow", "glow", "Enable glowing effect on NPC", "/npc &6glow &e{npcName} &d{ChatColorCode}");
        for (ChatColor value : ChatColor.values()) {
            String chr = String.valueOf(value.getChar());
            if (!chr.equalsIgnoreCase("k")) {
                // Each code is shown in its own format: a becomes "&aa&r" translated, a green a
                // followed by a reset. k scrambles text, so it is added as the plain letter.
                this.colorCodes.add(c("&" + chr + chr + "&r"));
            } else {
                this.colorCodes.add(chr);
            }

        }
    }

    @Override
    @SneakyThrows
    public boolean onSubCommand(String sub, CommandSender sender, String[] args) {
        if (args.length < 3) {
            sendHelp(sender);
            return false;
        }
        String npcName = args[1];
        String color = args[2];

        if (!plugin.getNpcManager().getSettings().isNPCExist(npcName)) {
            sender.sendMessage(c(String.format(Lang.NPC_DONT_EXIST, npcName)));
            return false;
        }
        if (ChatColor.getByChar(color) == null){
            sender.sendMessage(c("&cColor code \"" + color + "\" does't exist."));
            sender.sendMessage(c("Available color codes: " + Arrays.toString(colorCodes.toArray())));
            return false;
        }
        if (!Statics.glowingEffect.contains(Statics.version)) {
            sender.sendMessage(c("&cYour version is not supported. You need this versions: " + Arrays.toString(Statics.glowingEffect.toArray())));
            return false;
        }
        SnakeNPC snakeNPC = plugin.getNpcManager().getNpcMap().get(npcName);
        // A toggle, not a set, while the color is replaced every time: /npc glow Bob b on a
        // non-glowing NPC turns it on in aqua, and the same command again turns it off.
        boolean glowing = !snakeNPC.getNpcSettings().isGlowing();
        snakeNPC.getNpcSettings().setGlowing(glowing);
        snakeNPC.getNpcSettings().setGlowingColor(ChatColor.getByChar(color));
        snakeNPC.setGlowing(glowing);
        plugin.getNpcManager().getSettings().setSetting(npcName, "Glowing.enabled", glowing);
        plugin.getNpcManager().getSettings().setSetting(npcName, "Glowing.color", color);

        sender.sendMessage(c("Glowing State Changed to: "+(glowing ? "&aActive" : "&cInactive")));

        return false;
    }
}
