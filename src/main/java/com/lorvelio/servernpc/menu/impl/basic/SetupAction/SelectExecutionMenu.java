/*
 * Second setup step, which decides whether the pending action runs as the player or as the
 * console, and then moves the setup into chat. It reads the action type chosen in the previous
 * menu to word the prompt. It then closes the inventory, so the action's text is expected as a
 * chat message, where CANCEL is offered as the way out. Like the previous step, it needs the staff
 * player's action line to exist.
 */
package com.lorvelio.servernpc.menu.impl.basic.SetupAction;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.Menu;
import com.lorvelio.servernpc.utils.player.StaffPlayer;

import java.util.Objects;

import lombok.val;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class SelectExecutionMenu extends Menu {

    public SelectExecutionMenu() {
        super("&0Select Execution Type", null);
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack item, int slot, ClickType clickType) {
        val display = Statics.strip(Objects.requireNonNull(item.getItemMeta()).getDisplayName());
        StaffPlayer staffPlayer = ServerNPC.getInstance().getStaffManager().getPlayer(player);
        if (staffPlayer == null) {
            return;
        }
        // Cancel clears the pending action line, so a later step that reads it would find null.
        if(display.equalsIgnoreCase(Statics.strip("Cancel"))) {
            player.closeInventory();
            player.sendMessage(Lang.CANCELLED);
            staffPlayer.setActionLine(null);
            return;
        }
        if (!display.contains("Execution ➟")) {
            return;
        }
        // Only the Console item's name contains "Console", so the Player item yields false.
        boolean console = display.contains("Console");
        staffPlayer.getActionLine().setConsole(console);
        // The choice is also stored as the text "true" or "false", the form the action line keeps.
        staffPlayer.getActionLine().setConsoleS(String.valueOf(console));

        player.sendMessage(color("&f "));
        // The prompt wording comes from the action type stored by the action-type menu, so that
        // type must be set before this menu is reached.
        player.sendMessage(color("&6&l● &fServerNPC &b➟ &fGreat, now write the " + Statics.MESSAGE_BY_TYPE(staffPlayer.getActionLine().getActionType())));
        player.sendMessage(color("&6&l● &fServerNPC &b➟ &fWrite &cCANCEL&f to cancel."));
        // The inventory is closed only after the messages are sent, leaving the player in chat for
        // the next input.
        player.closeInventory();
    }

    private void updateItems() {
        this.fillLine(XMaterial.GRAY_STAINED_GLASS_PANE.parseItem(), 2);
        this.setItem(3, ItemBuilder.createItem(XMaterial.PLAYER_HEAD, 1, "&aExecution ➟ &ePlayer", "", "&7Click to set the execution type to &ePlayer&7."));
        this.setItem(5, ItemBuilder.createItem(XMaterial.COMMAND_BLOCK, 1, "&aExecution ➟ &eConsole", "", "&7Click to set the execution type to &eConsole&7."));
        this.setItem(18, Items.BACK("&cCancel", "", "&7Click to cancel the setup."));
    }

    @Override
    public int getInvSize(ServerNPC plugin, String path) {
        return 3;
    }
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
