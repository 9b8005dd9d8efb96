/*
 * Lets a staff member choose the dye colour of a given NPC. Each colour item's stripped name is
 * matched against the SheepColors constant names. A match or a Reset writes the colour into the
 * NPC's mob settings. It then saves the NPC, reloads it by file name and closes the menu. Back
 * returns to the mob settings menu without saving. Any other click just rebuilds the items.
 */
package com.lorvelio.servernpc.menu.impl.basic.mobsettings;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.basic.MobSettingsMenu;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.enums.SheepColors;
import com.lorvelio.servernpc.utils.enums.SnakeColors;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class SheepColor extends Menu {

    private final SnakeNPC snakeNPC;

    public SheepColor(SnakeNPC snakeNPC) {
        super("&0SheepColor of " + snakeNPC.getDisplayName(),snakeNPC.getFileName());
        this.snakeNPC = snakeNPC;
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack item, int slot, ClickType clickType) {
        String display = Statics.strip(Objects.requireNonNull(item.getItemMeta()).getDisplayName());
        NPCSettings npcSettings = snakeNPC.getSettings();

        // Names are matched case-insensitively. The loop stops at the first match, so at most one
        // colour is applied per click.
        for (SheepColors value : SheepColors.values()) {
            if (display.equalsIgnoreCase(value.name())) {
                Console.debug(String.format("[%s] clicking item %s", this.getClass().getSimpleName(), display));
                npcSettings.getMobSettings().setDyeColor(value.getDyeColor());
                applyChanges(player);
                break;
            }
        }

        // Reset always restores white. This branch and the Back check are separate ifs, but one
        // name cannot equal both words.
        if (display.equalsIgnoreCase("Reset")) {
            npcSettings.getMobSettings().setDyeColor(DyeColor.WHITE);
            applyChanges(player);
        }  if (display.equalsIgnoreCase("Back")) {
            new MobSettingsMenu(snakeNPC).open(player);
            return;
        }
        // This rebuild also runs after a colour or Reset has closed the inventory.
        updateItems();

    }

    /**
     * Saving comes before the reload, so the entity manager reloads the NPC from the file that now
     * holds the new colour.
     */
    void applyChanges(Player player){
        player.closeInventory();
        Statics.saveNPC(snakeNPC);
        getServerNPC().getEntityManager().reloadNPC(snakeNPC.getFileName());
        player.sendMessage(color("&8[&aServerNPC&8]&a Applying changes, please move to see the NPC again."));
    }

    private void updateItems() {
        // Clearing first matters because addItem appends. Without it, each rebuild would add a
        // second set of colour items.
        getInventory().clear();
        for (SheepColors value : SheepColors.values()) {
            this.addItem(ItemBuilder.createItem(value.getMaterial(),
                    1,ChatColor.DARK_GREEN + value.name(),"",ChatColor.GRAY + "Click to change"));
        }
        // Reset at slot 31 and Back at slot 27 are placed after the colours, so they overwrite
        // whatever addItem put in those slots.
        this.setItem(31, ItemBuilder.createItem(SnakeColors.RESET.getMaterial(),
                1,"&fReset","",ChatColor.GRAY + "Click to reset"));
        this.setItem(27, Items.BACK("&cBack","","&7Click to go back."));
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    @Override
    public int getInvSize(ServerNPC plugin, String path) {
        return 4;
    }
}
