/*
 * Lets a player pick an NPC's glow colour, reset it, toggle glowing and toggle permission-based
 * glowing. updateItems clears the inventory, adds one item per SnakeColors value except RESET
 * through addItem, then puts fixed controls at slots 27 and 30 to 32. onClick matches the stripped
 * display name against colour names and plain control labels. Each change updates the NPC's
 * glowing settings, refreshes the NPC through updateScore or setGlowing, and saves it with
 * Statics.saveNPC. The menu is then redrawn, except when Back leaves for AttributesMenu.
 */
package com.lorvelio.servernpc.menu.impl.basic;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.enums.SnakeColors;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class GlowingMenu extends Menu {
    private final SnakeNPC snakeNPC;

    public GlowingMenu(SnakeNPC npc) {
        super("&0Glowing for " + npc.getDisplayName(), npc.getFileName());
        this.snakeNPC = npc;
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack itemStack, int slot, ClickType clickType) {
        // Names are compared after Statics.strip against plain labels such as Toggle Glowing and
        // Back.
        String displayName = Statics.strip(Objects.requireNonNull(itemStack.getItemMeta()).getDisplayName());
        NPCSettings settings = snakeNPC.getSettings();
        // Colour items are named after the ChatColor enum constant, so a stripped name like GOLD
        // selects the SnakeColors entry whose chat colour is GOLD. RESET is skipped here and
        // handled separately below, and break stops at the first match.
        for (SnakeColors snakeColors : SnakeColors.values()) {
            if (snakeColors != SnakeColors.RESET) {
                if (displayName.equalsIgnoreCase(snakeColors.getChatColor().name())) {
                    Console.debug(String.format("[%s] clicking item %s", getClass().getSimpleName(), displayName));
                    settings.getGlowingSettings().setGlowingColor(snakeColors.getChatColor());
                    snakeNPC.updateScore();
                    Statics.saveNPC(snakeNPC);
                    break;
                }
            }
        }
        // RESET is not shown among the colour items, so it gets its own item and branch that sets
        // ChatColor.RESET.
        if (displayName.equalsIgnoreCase("Reset")) {
            settings.getGlowingSettings().setGlowingColor(ChatColor.RESET);
            snakeNPC.updateScore();
            Statics.saveNPC(snakeNPC);
        }
        if (displayName.equalsIgnoreCase("Toggle Glowing")) {
            // Both the live NPC (setGlowing) and the stored setting change. Unlike the colour
            // branches, no updateScore call follows.
            boolean flag = !snakeNPC.getSettings().getGlowingSettings().isGlowing();
            snakeNPC.setGlowing(flag);
            snakeNPC.getSettings().getGlowingSettings().setGlowing(flag);
            Statics.saveNPC(snakeNPC);
        }
        if (displayName.equalsIgnoreCase("By Permissions")) {
            // Flips the by-permissions flag. The lore of its item mentions the npc.glowing.gold
            // permission as an example.
            boolean flag = !snakeNPC.getSettings().getGlowingSettings().isByPerms();
            snakeNPC.getSettings().getGlowingSettings().setByPerms(flag);
            snakeNPC.updateScore();
            Statics.saveNPC(snakeNPC);
        }
        if (displayName.equalsIgnoreCase("Back")) {
            new AttributesMenu(snakeNPC).open(player);
            // Returning skips updateItems, since AttributesMenu replaces this menu.
            return;
        }
        updateItems();
    }

    private void updateItems() {
        // The inventory is cleared because the colour items use addItem rather than fixed slots.
        // Clearing means each redraw starts without the previous layout in place.
        getInventory().clear();
        for (SnakeColors snakeColors : SnakeColors.values()) {
            if (snakeColors != SnakeColors.RESET) {
                addItem(ItemBuilder.createItem(snakeColors.getMaterial(), 1, ChatColor.WHITE + snakeColors.getChatColor().name(), "", ChatColor.GRAY + "Click to change"));
            }
        }
        setItem(30, ItemBuilder.createItem(SnakeColors.RESET.getMaterial(), 1, "&fReset", "", ChatColor.GRAY + "Click to reset"));
        // Status lore is rebuilt from the current settings on each redraw, so it shows the result
        // of the last toggle.
        setItem(31, ItemBuilder.createItem(XMaterial.SUGAR, 1, "&fToggle &6Glowing", "", String.format("&fStatus %s",
                snakeNPC.getSettings().getGlowingSettings().isGlowing() ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"),
                "", ChatColor.GRAY + "Click to toggle"));
        setItem(32, ItemBuilder.createItem(XMaterial.GLOWSTONE_DUST, 1, "&fBy Permissions", "", String.format("&fStatus %s",
                snakeNPC.getSettings().getGlowingSettings().isByPerms() ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"),
                "&fEnable if you want to use", " &f- &6npc.glowing.gold", "", ChatColor.GRAY + "Click to change"));
        setItem(27, Items.BACK("&cBack", "", "&7Click to go back."));
    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        // The highest fixed slot is 32, so whatever size Menu derives from this value must cover
        // it.
        return 4;
    }

    private String color(String toColor) {
        return ChatColor.translateAlternateColorCodes('&', toColor);
    }
}
