/*
 * Defines a menu bound to one NPC, titled with its display name, whose updateItems places no
 * items. Its onClick compares the stripped clicked name against a stripped empty string and takes
 * no action either way. Size 3 is reported to Menu.
 */
package com.lorvelio.servernpc.menu.impl.basic;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class ExampleMenu extends Menu {
    /**
     * Kept for use by clicks and redraws, though neither reads it yet.
     */
    private final SnakeNPC snakeNPC;

    public ExampleMenu(SnakeNPC npc) {
        super("&0Attributes of " + npc.getDisplayName(), npc.getFileName());
        this.snakeNPC = npc;
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack itemStack, int slot, ClickType clickType) {
        // Items without meta fail here through requireNonNull.
        String displayName = Statics.strip(Objects.requireNonNull(itemStack.getItemMeta()).getDisplayName());
        if (displayName.equalsIgnoreCase(Statics.strip(""))) {

        }
    }

    @Override
    public void onClose(Player player) {

    }

    private void updateItems() {

    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        // Same size value as AttributesMenu.
        return 3;
    }

    private String color(String toColor) {
        return ChatColor.translateAlternateColorCodes('&', toColor);
    }
}
