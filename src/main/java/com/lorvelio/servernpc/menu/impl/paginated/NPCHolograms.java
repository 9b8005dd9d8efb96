/*
 * Lists an NPC's hologram lines from its settings as paper items named "Line #n", numbered from 1.
 * Page navigation gets each click first, and its back button opens NPCMenu. The add item and a
 * left click on a line close the menu and leave a HoloLine on the staff player for PlayerListener
 * to fill from chat. A right click removes the line at once. Each change goes to the settings
 * list, is saved, and is handed to the live hologram.
 */
package com.lorvelio.servernpc.menu.impl.paginated;

import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.basic.NPCMenu;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.menus.paginated.ScrollMenu;
import com.lorvelio.servernpc.utils.player.StaffPlayer;
import com.lorvelio.servernpc.utils.player.utilities.HoloLine;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The NPC's hologram lines: a left click edits a line and a right click removes it; a new line or
 * an edited one is written in chat.
 */
public class NPCHolograms extends ScrollMenu {

    private static final String ADD = "Add Line";

    private final String title;
    private final SnakeNPC snakeNPC;

    public NPCHolograms(String title, SnakeNPC npc) {
        super(ServerNPC.getInstance(), title, PageLayout.model(ItemBuilder.createItem(XMaterial.NAME_TAG, 1, "&a" + ADD, "", "&7Click to add a line.")));
        this.title = title;
        this.snakeNPC = npc;
        List<ItemStack> items = new ArrayList<>();
        List<String> lines = npc.getSettings().getHologramSettings().getLines();
        for (int i = 0; i < lines.size(); i++) {
            items.add(ItemBuilder.createItem(XMaterial.PAPER, 1, "&fLine #" + (i + 1), lines.get(i), "", "&7Left-Click to edit", "&7Right-Click to remove"));
        }
        updateItems(items);
    }

    @Override
    public void onClick(Player player, ItemStack item, ClickType clickType) {
        String name = stripColor(item.getItemMeta().getDisplayName());
        if (PageLayout.navigate(this, player, name, () -> new NPCMenu(snakeNPC).open(player))) return;
        StaffPlayer staffPlayer = getPlugin().getStaffManager().getPlayer(player);
        // Clicks from players without a staff entry are ignored, since the chat answer is kept on
        // that entry.
        if (staffPlayer == null) return;
        if (name.equalsIgnoreCase(ADD)) {
            ask(player, staffPlayer, new HoloLine().addLine(true), "the new line");
        } else if (name.startsWith("Line #")) {
            // "Line #2" gives index 1, which is used both to remove a line and to edit it.
            int line = Integer.parseInt(name.substring("Line #".length())) - 1;
            if (clickType.isRightClick()) {
                List<String> lines = snakeNPC.getSettings().getHologramSettings().getLines();
                // The settings' own list is changed, so the save below writes it, and setLines
                // hands the same list to the hologram; the built-in hologram redraws from it.
                lines.remove(line);
                Statics.saveNPC(snakeNPC);
                if (snakeNPC.getHologram() != null) snakeNPC.getHologram().setLines(lines);
                // The menu is reopened so the remaining lines are numbered again.
                new NPCHolograms(title, snakeNPC).open(player);
            } else {
                ask(player, staffPlayer, new HoloLine().addLine(false).line(line), "line #" + (line + 1));
            }
        }
    }

    private void ask(Player player, StaffPlayer staffPlayer, HoloLine holoLine, String what) {
        // The inventory is closed so the player can type the answer in chat.
        player.closeInventory();
        staffPlayer.setSnakeNPC(snakeNPC);
        staffPlayer.setHoloLine(holoLine);
        player.sendMessage(colorize("&6&l● &fServerNPC &b➟ &fPlease write " + what + " of the hologram."));
        player.sendMessage(colorize("&6&l● &fServerNPC &b➟ &fWrite &ccancel&f to cancel."));
    }

    @Override
    public void onClose(Player player) {
    }
}
