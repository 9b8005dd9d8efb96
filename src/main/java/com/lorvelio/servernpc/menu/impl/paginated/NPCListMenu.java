/*
 * Builds one skull item per loaded NPC, sorted by file name and named after it, with its skin and
 * world in the lore.
 */
package com.lorvelio.servernpc.menu.impl.paginated;

import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.MainMenu;
import com.lorvelio.servernpc.menu.impl.basic.NPCMenu;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.menus.paginated.ScrollMenu;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Every loaded NPC, by file name; a click opens that NPC's editor.
 */
public class NPCListMenu extends ScrollMenu {

    public NPCListMenu(String title) {
        super(ServerNPC.getInstance(), title, PageLayout.model(ItemBuilder.createItem(XMaterial.BOOK, 1, "&bNPCs", "", "&7Click an NPC to edit it.")));
        // Sorting by file name keeps the order the same between openings, whatever order the
        // manager returns.
        List<ItemStack> items = getPlugin().getEntityManager().getRawEntities().stream()
                .sorted(Comparator.comparing(SnakeNPC::getFileName))
                .map(npc -> ItemBuilder.createSkull(npc, "&b" + npc.getFileName(),
                        "", "&fSkin &e" + npc.getSkin(), "&fWorld &e" + npc.getWorld().getName(), "", "&7Click to edit."))
                .collect(Collectors.toList());
        updateItems(items);
    }

    @Override
    public void onClick(Player player, ItemStack item, ClickType clickType) {
        String name = stripColor(item.getItemMeta().getDisplayName());
        // Back returns to MainMenu.
        if (PageLayout.navigate(this, player, name, () -> new MainMenu().open(player))) return;
        // The stripped item name is the file name, so the NPC is looked up by that name; a click
        // on an item with no matching NPC does nothing.
        SnakeNPC npc = getPlugin().getEntityManager().getEntities().get(name);
        if (npc != null) {
            new NPCMenu(npc).open(player);
        }
    }

    @Override
    public void onClose(Player player) {
    }
}
