/*
 * Shows one item per action type during action setup and records the clicked type on the staff
 * player's pending action line, then hands off to the execution-type menu. The player must already
 * have a staff entry with a non-null action line, because a click on a type writes to that line
 * without a null check. Cancel ends the setup by clearing that line.
 */
package com.lorvelio.servernpc.menu.impl.basic.SetupAction;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.enums.ActionType;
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

public class SelectActionMenu extends Menu {

    public SelectActionMenu() {
        super("&0Select Action Type", null);
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack item, int slot, ClickType clickType) {
        // The display name is stripped before it is compared, so the colour codes on the item
        // names do not affect matching.
        val display = Statics.strip(Objects.requireNonNull(item.getItemMeta()).getDisplayName());
        StaffPlayer staffPlayer = ServerNPC.getInstance().getStaffManager().getPlayer(player);
        if (staffPlayer == null) {
            return;
        }

        if(display.equalsIgnoreCase(Statics.strip("Cancel"))) {
            player.closeInventory();
            player.sendMessage(Lang.CANCELLED);
            staffPlayer.setActionLine(null);
            return;
        }

        // Glass panes and other filler items lack this marker, so clicks on them do nothing.
        if (!display.contains("Action ➟")) {
            return;
        }

        // Everything after " ➟ " must equal an ActionType constant name exactly once colours are
        // removed, otherwise valueOf throws.
        val type = ActionType.valueOf(ChatColor.stripColor(display.split(" ➟ ")[1]));

        staffPlayer.getActionLine().setActionType(type);
        // The flag is reset to false on every selection, whatever earlier steps set it to.
        staffPlayer.getActionLine().setType(false);

        new SelectExecutionMenu().open(player);
        player.sendMessage("§aAction type set to §e" + type.name() + "§a.");
    }

    private void updateItems() {
        this.fillLine(XMaterial.GRAY_STAINED_GLASS_PANE.parseItem(), 2);
        // Each type's slot is its ordinal, so the first constant sits in slot 0, and adding
        // constants shifts later ones along.
        for (ActionType value : ActionType.values()) {
            this.setItem(value.ordinal(), Items.ACTION(value));
        }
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
