/*
 * Lists an NPC's stored action strings as items numbered from 1, parsing each into its console
 * part, permission, type and value to pick the icon and lore. A click goes first to the page
 * navigation, whose back button opens NPCMenu. The add item stores the NPC and a fresh ActionLine
 * on the staff player and opens SelectActionMenu. A right click on an action deletes it by its
 * number, saves, and reopens the list.
 */
package com.lorvelio.servernpc.menu.impl.paginated;

import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.basic.NPCMenu;
import com.lorvelio.servernpc.menu.impl.basic.SetupAction.SelectActionMenu;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.enums.ActionType;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.menus.paginated.ScrollMenu;
import com.lorvelio.servernpc.utils.player.StaffPlayer;
import com.lorvelio.servernpc.utils.player.utilities.ActionLine;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The NPC's actions in the order they run: a right click removes one; a new one is set up
 * through SelectActionMenu, SelectExecutionMenu and then chat.
 */
public class ActionsMenu extends ScrollMenu {

    private static final String ADD = "Add Action";

    private final String title;
    private final SnakeNPC snakeNPC;

    public ActionsMenu(String title, SnakeNPC npc) {
        super(ServerNPC.getInstance(), title, PageLayout.model(ItemBuilder.createItem(XMaterial.COMMAND_BLOCK, 1, "&a" + ADD, "", "&7Click to add an action.")));
        this.title = title;
        this.snakeNPC = npc;
        List<ItemStack> items = new ArrayList<>();
        List<String> actions = npc.getSettings().getActions();
        for (int i = 0; i < actions.size(); i++) {
            // console|permission|TYPE:value
            String[] action = actions.get(i).split("\\|", 3);
            // A string with fewer than three parts is shown whole as its value, with type "?"; the
            // value splits once on ':', so "T:a:b" gives type T and value "a:b".
            String[] value = action.length == 3 ? action[2].split(":", 2) : new String[]{"?", actions.get(i)};
            ActionType type = ActionType.findAction(value[0]);
            // When no type matches, the icon is a barrier; onClick parses the "Action #n" name
            // back into an index.
            items.add(ItemBuilder.createItem(type == null ? XMaterial.BARRIER.parseMaterial() : type.getItemMaterial(), 1, "&fAction #" + (i + 1),
                    String.format(Lang.ACTIONS_ACTION, action[0], action.length == 3 ? action[1] : "?", value[0] + ":" + (value.length > 1 ? value[1] : "")),
                    "", "&7Right-Click to remove"));
        }
        updateItems(items);
    }

    @Override
    public void onClick(Player player, ItemStack item, ClickType clickType) {
        String name = stripColor(item.getItemMeta().getDisplayName());
        if (PageLayout.navigate(this, player, name, () -> new NPCMenu(snakeNPC).open(player))) return;
        StaffPlayer staffPlayer = getPlugin().getStaffManager().getPlayer(player);
        if (staffPlayer == null) return;
        if (name.equalsIgnoreCase(ADD)) {
            staffPlayer.setSnakeNPC(snakeNPC);
            staffPlayer.setActionLine(new ActionLine());
            new SelectActionMenu().open(player);
        } else if (name.startsWith("Action #") && clickType.isRightClick()) {
            // "Action #3" gives index 2; parseInt yields an int, so List.remove drops the entry by
            // position, not by value.
            snakeNPC.getSettings().getActions().remove(Integer.parseInt(name.substring("Action #".length())) - 1);
            player.sendMessage(colorize(Statics.saveNPC(snakeNPC) ? Lang.ACTION_REMOVED : Lang.ACTION_ERROR_SAVING));
            // A new menu is built so the numbers match the shortened list.
            new ActionsMenu(title, snakeNPC).open(player);
        }
    }

    @Override
    public void onClose(Player player) {
    }
}
