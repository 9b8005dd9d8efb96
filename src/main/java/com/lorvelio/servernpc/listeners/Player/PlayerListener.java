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
        plugin.getStaffManager().addPlayer(event.getPlayer(), event.getPlayer().hasPermission("npc.admin"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getStaffManager().removePlayer(event.getPlayer());
        for (SnakeNPC npc : plugin.getEntityManager().getRawEntities()) {
            npc.getRendered().remove(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        StaffPlayer staffPlayer = plugin.getStaffManager().getPlayer(event.getPlayer());
        if (staffPlayer == null || staffPlayer.getSnakeNPC() == null) return;
        ActionLine actionLine = staffPlayer.getActionLine();
        // An action is answered in chat only once its type and execution are chosen in the menus.
        if (!staffPlayer.isSkinChange() && staffPlayer.getHoloLine() == null && (actionLine == null || actionLine.getConsoleS() == null)) return;
        event.setCancelled(true);
        // Chat arrives off the main thread; the NPC changes on it.
        Bukkit.getScheduler().runTask(plugin, () -> answer(event.getPlayer(), staffPlayer, event.getMessage()));
    }

    private void answer(Player player, StaffPlayer staffPlayer, String message) {
        SnakeNPC npc = staffPlayer.getSnakeNPC();
        if (message.equalsIgnoreCase("cancel")) {
            staffPlayer.setSkinChange(false);
            staffPlayer.setHoloLine(null);
            staffPlayer.setActionLine(null);
            player.sendMessage(Statics.color(Lang.CANCELLED));
        } else if (staffPlayer.isSkinChange()) {
            staffPlayer.setSkinChange(false);
            npc.getSettings().setSkin(message);
            npc.getSettings().holder(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                    && message.startsWith("%") && message.endsWith("%") && PlaceholderAPI.containsPlaceholders(message));
            player.sendMessage(Statics.color(String.format(Lang.NPC_SKIN_CHANGE_TRY, npc.getDisplayName())));
            Statics.saveNPC(npc);
            String result = plugin.getEntityManager().reloadNPC(npc.getFileName()) ? Lang.NPC_SKIN_CHANGE_SUCCESS : Lang.NPC_SKIN_CHANGE_ERROR;
            player.sendMessage(Statics.color(String.format(result, npc.getDisplayName())));
        } else if (staffPlayer.getHoloLine() != null) {
            HoloLine holoLine = staffPlayer.getHoloLine();
            staffPlayer.setHoloLine(null);
            List<String> lines = npc.getSettings().getHologramSettings().getLines();
            if (holoLine.addLine()) {
                lines.add(message);
                player.sendMessage(Statics.color(String.format(Lang.HOLOGRAM_ADDED, message)));
            } else {
                lines.set(holoLine.line(), message);
                player.sendMessage(Statics.color(String.format(Lang.HOLOGRAM_CHANGED_LINE, holoLine.line() + 1, message)));
            }
            Statics.saveNPC(npc);
            if (npc.getHologram() != null) npc.getHologram().setLines(lines);
        } else if (staffPlayer.getActionLine().isCommand()) {
            staffPlayer.getActionLine().setValue(message);
            staffPlayer.getActionLine().setCommand(false);
            player.sendMessage(Statics.color("&6&l● &fServerNPC &b➟ &fNow write the permission needed to run it, or &enone&f."));
        } else {
            ActionLine line = staffPlayer.getActionLine();
            staffPlayer.setActionLine(null);
            line.setPermissionS(message);
            line.setPermission(false);
            npc.getSettings().getActions().add(line.build());
            player.sendMessage(Statics.color(Statics.saveNPC(npc) ? Lang.ACTION_ADDED : Lang.ACTION_ERROR_SAVING));
        }
    }
}
