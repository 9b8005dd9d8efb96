package com.lorvelio.servernpc.listeners.Player;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.player.StaffPlayer;
import com.lorvelio.servernpc.utils.player.utilities.ActionLine;
import com.lorvelio.servernpc.utils.player.utilities.HoloLine;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the staff players (those with npc.admin) as they join and leave, and takes the answers
 * the menus ask them for in chat: an NPC's skin, a hologram line, an action's value and then its
 * permission, or "cancel". A player who leaves is also taken off the NPCs shown to them.
 */
public class PlayerListener implements Listener {

    private final ServerNPC plugin;

    public PlayerListener(ServerNPC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Every joining player is added, with a flag telling whether they hold npc.admin.
        plugin.getStaffManager().addPlayer(event.getPlayer(), event.getPlayer().hasPermission("npc.admin"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getStaffManager().removePlayer(event.getPlayer());
        for (SnakeNPC npc : plugin.getEntityManager().getRawEntities()) {
            // Only the UUID is dropped; no hide packets are sent to a player who is leaving.
            npc.getRendered().remove(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        StaffPlayer staffPlayer = plugin.getStaffManager().getPlayer(event.getPlayer());
        // Only chat from a staff player who has picked an NPC in a menu is considered.
        if (staffPlayer == null || staffPlayer.getSnakeNPC() == null) return;
        ActionLine actionLine = staffPlayer.getActionLine();
        HoloLine holoLine = staffPlayer.getHoloLine();
        // An action is answered in chat only once its type and execution are chosen in the menus.
        if (!staffPlayer.isSkinChange() && holoLine == null && (actionLine == null || actionLine.getConsoleS() == null)) return;
        // Cancelled so the answer is not broadcast as chat.
        event.setCancelled(true);
        Player player = event.getPlayer();
        SnakeNPC npc = staffPlayer.getSnakeNPC();
        String message = event.getMessage();
        // The answer is taken here, so the next chat line is already the next answer; the NPC
        // changes on the main thread, as chat arrives off it.
        if (message.equalsIgnoreCase("cancel")) {
            staffPlayer.setSkinChange(false);
            staffPlayer.setHoloLine(null);
            staffPlayer.setActionLine(null);
            player.sendMessage(Statics.color(Lang.CANCELLED));
        } else if (staffPlayer.isSkinChange()) {
            staffPlayer.setSkinChange(false);
            Bukkit.getScheduler().runTask(plugin, () -> changeSkin(player, npc, message));
        } else if (holoLine != null) {
            staffPlayer.setHoloLine(null);
            Bukkit.getScheduler().runTask(plugin, () -> changeLine(player, npc, holoLine, message));
        } else if (actionLine.isCommand()) {
            // The first answer is the action's value. The next chat line becomes its permission.
            actionLine.setValue(message);
            actionLine.setCommand(false);
            player.sendMessage(Statics.color("&6&l● &fServerNPC &b➟ &fNow write the permission needed to run it, or &enone&f."));
        } else {
            // Cleared before the task runs, so later chat is no longer read as part of this
            // action.
            staffPlayer.setActionLine(null);
            actionLine.setPermissionS(message);
            actionLine.setPermission(false);
            Bukkit.getScheduler().runTask(plugin, () -> {
                npc.getSettings().getActions().add(actionLine.build());
                player.sendMessage(Statics.color(Statics.saveNPC(npc) ? Lang.ACTION_ADDED : Lang.ACTION_ERROR_SAVING));
            });
        }
    }

    private void changeSkin(Player player, SnakeNPC npc, String skin) {
        npc.getSettings().setSkin(skin);
        // A skin counts as a placeholder only when PlaceholderAPI is enabled and the whole skin is
        // wrapped in %, as in "%player_name%".
        npc.getSettings().holder(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                && skin.startsWith("%") && skin.endsWith("%") && PlaceholderAPI.containsPlaceholders(skin));
        player.sendMessage(Statics.color(String.format(Lang.NPC_SKIN_CHANGE_TRY, npc.getDisplayName())));
        // Saved before the reload, which is given only the file name.
        Statics.saveNPC(npc);
        String result = plugin.getEntityManager().reloadNPC(npc.getFileName()) ? Lang.NPC_SKIN_CHANGE_SUCCESS : Lang.NPC_SKIN_CHANGE_ERROR;
        player.sendMessage(Statics.color(String.format(result, npc.getDisplayName())));
    }

    private void changeLine(Player player, SnakeNPC npc, HoloLine holoLine, String line) {
        List<String> lines = npc.getSettings().getHologramSettings().getLines();
        if (holoLine.addLine()) {
            lines.add(line);
            player.sendMessage(Statics.color(String.format(Lang.HOLOGRAM_ADDED, line)));
        } else {
            // The index comes from the menu item, which is numbered from 1; line #3 is index 2.
            lines.set(holoLine.line(), line);
            player.sendMessage(Statics.color(String.format(Lang.HOLOGRAM_CHANGED_LINE, holoLine.line() + 1, line)));
        }
        Statics.saveNPC(npc);
        // The same list is passed back, and setLines rebuilds the hologram from it.
        if (npc.getHologram() != null) npc.getHologram().setLines(lines);
    }
}
