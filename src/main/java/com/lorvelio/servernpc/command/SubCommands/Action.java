/*
 * Handles the action sub-command, which lists, adds and removes an NPC's click actions and sets
 * its click cooldown. The third argument picks the branch, after the NPC has been found in the
 * settings. The add, remove and cooldown branches write their change to the file through the NPC
 * manager's settings. Each action is kept as one string of three "|"-separated fields: console
 * flag, permission and action text.
 */
package com.lorvelio.servernpc.Command.SubCommands;

import com.lorvelio.servernpc.Command.SubCommand;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Lang;
import com.lorvelio.servernpc.Utils.Statics;

import java.io.IOException;

import org.bukkit.command.CommandSender;

public class Action extends SubCommand {


    public Action(ServerNPC plugin) {
        super(plugin, "Action", "action", "Set actions when click npc", "/npc &6action &e{npcName} &badd/cooldown/list/remove");
    }

    @Override
    public boolean onSubCommand(String sub, CommandSender sender, String[] args) {
        // Needs at least the NPC name and the branch word: /npc action Bob list gives args
        // [action, Bob, list].
        if (args.length < 3) {
            sendHelp(sender);
            return false;
        }
        String npcName = args[1];
        String action = args[2];
        if (!plugin.getNpcManager().getSettings().isNPCExist(npcName)) {
            sender.sendMessage(c(String.format(Lang.NPC_DONT_EXIST, npcName)));
            return false;
        }
        SnakeNPC snakeNPC = plugin.getNpcManager().getNpcMap().get(npcName);
        java.util.List<String> actions = snakeNPC.getNpcSettings().getActions();
        if (action.equalsIgnoreCase("add")) {
            if (args.length < 6) {
                sender.sendMessage(c("Use /npc &6action &e{npcName} &dadd &b{false/true} {none/permission} &a{cmd:/say | server:server | msg:Hello!}"));
                sender.sendMessage(c("Player Example: &e/npc action {npcName} add &dfalse&f none cmd:/say Hello world!"));
                sender.sendMessage(c("Console Example: &e/npc action {npcName} add &dtrue&f none cmd:/say Hello world!"));
                sender.sendMessage(c("Permission Example: &e/npc action {npcName} add false &dsay.hello&f cmd:/say Hello world!"));
                return false;
            }
            boolean executeInConsole = Statics.isBool(args[3]);
            String permission = args[4].toLowerCase();
            StringBuilder msg = new StringBuilder();
            msg.append(executeInConsole).append("|");
            msg.append(permission).append("|");
            // Pipes are removed from the typed words so the text cannot split into extra fields
            // when sendList reads it back.
            for (int i = 5; i < args.length; i++) {
                msg.append(args[i].replaceAll("\\|", ""));
                msg.append(" ");
            }
            // Cuts the trailing space: /npc action Bob add false none cmd:/say Hi builds
            // "false|none|cmd:/say Hi " and stores "false|none|cmd:/say Hi".
            actions.add(msg.substring(0, msg.length() - 1));
            sender.sendMessage(c(Lang.ACTION_ADDED));
            try {
                // The whole list, new entry included, is written back; on failure the sender is
                // told and the trace is logged, though the added message was already sent.
                plugin.getNpcManager().getSettings().setActions(npcName, actions);
            } catch (IOException e) {
                sender.sendMessage(c(Lang.ACTION_ERROR_SAVING));
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("list")) {
            sendList(sender, npcName, actions);
        } else if (action.equalsIgnoreCase("cooldown")) {
            if (args.length < 4) {
                sender.sendMessage(c("Use /npc &aaction &e{npcName} &dcooldown &b{time in milliseconds} &f(1000 ms = 1s)"));
                return false;
            }
            // Text that does not parse becomes 1, so /npc action Bob cooldown abc sets a 1 ms
            // cooldown; the live settings change first, then the clickCD key in the file.
            int cooldown = isInteger(args[3]);
            snakeNPC.getNpcSettings().setClickCD(cooldown);
            sender.sendMessage(c(String.format(Lang.ACTION_CD_CHANGED, npcName, cooldown)));
            try {
                plugin.getNpcManager().getSettings().setSetting(npcName, "clickCD", cooldown);
            } catch (IOException e) {
                sender.sendMessage(c(Lang.ACTION_ERROR_SAVING));
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("remove")) {
            if (args.length < 4) {
                sender.sendMessage(c("Use /npc &6action &e{npcName} &dadd &b{false/true} {none/permission} &a{cmd:/say | server:server | msg:Hello!}"));
                return false;
            }
            // User IDs start at 1, as shown by sendList. Non-numeric input is no valid ID.
            int id = args[3].matches("\\d{1,9}") ? Integer.parseInt(args[3]) - 1 : -1;
            // Only an index inside the list removes anything; the list is written back in either
            // case.
            if (id >= 0 && id < actions.size()) {
                actions.remove(id);
                sender.sendMessage(c(Lang.ACTION_REMOVED));
            } else {
                sender.sendMessage(c(Lang.ACTION_ERROR_ID));
            }
            try {
                plugin.getNpcManager().getSettings().setActions(npcName, actions);
            } catch (IOException e) {
                sender.sendMessage(c(Lang.ACTION_ERROR_SAVING));
                e.printStackTrace();
            }
        }
        // Every branch ends with false, which Commands.execute does not use; an unknown branch
        // word does nothing.
        return false;
    }

    void sendList(CommandSender sender, String npcName, java.util.List<String> actionList) {
        String list_title = String.format(Lang.ACTIONS_TITLE, npcName);
        String list_empty = Lang.ACTIONS_EMPTY;
        sender.sendMessage(c(list_title));
        if (actionList.isEmpty()) {
            sender.sendMessage(c(list_empty));
            return;
        }
        String tile = Lang.ACTIONS_LISTED;
        String actionFormat = Lang.ACTIONS_ACTION;
        int id = 1;
        for (String str : actionList) {
            // Reads the three-field form the add branch writes: "false|none|msg:Hello!" prints
            // with ID 1 as console false, permission none, action msg:Hello!.
            String[] data = str.split("\\|");
            String executeInConsole = data[0];
            String permission = data[1];
            String action = data[2];
            sender.sendMessage(c(String.format(tile, id, String.format(actionFormat, executeInConsole, permission, action))));
            id++;
        }
    }

    /**
     * Returns the parsed int, or 1 for text that does not parse, such as "5s" or a number past the
     * int range.
     */
    private int isInteger(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 1;
        }
    }
}
