/*
 * Shows and edits an NPC's mob settings: toggles for angry and baby, a slime size counter, and
 * links to colour and villager sub-menus. A click is matched by comparing the clicked item's
 * display name, with '&' codes translated, against the same translated label strings that
 * updateItems gives the items. A label changed in one place must therefore be changed in the
 * other. Toggles and size changes are written to MobSettings and saved through Statics.saveNPC at
 * once, while Apply Changes asks the entity manager to reload the NPC by file name.
 */
package com.lorvelio.servernpc.menu.impl.basic;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.basic.mobsettings.SheepColor;
import com.lorvelio.servernpc.menu.impl.basic.mobsettings.VillagerTypeMenu;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class MobSettingsMenu extends Menu {

    private final SnakeNPC snakeNPC;

    public MobSettingsMenu(SnakeNPC npc) {
        super("&0Mob Settings for " + npc.getDisplayName(), npc.getFileName());
        this.snakeNPC = npc;
        this.updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack clicked, int slot, ClickType clickType) {

        // Translated so it compares equal to the colorize()d literals below, which hold the same
        // text as the labels in updateItems.
        String name = colorize(Objects.requireNonNull(clicked.getItemMeta()).getDisplayName());
        MobSettings mobSettings = snakeNPC.getSettings().getMobSettings();

        // The checks are separate ifs rather than a chain; because the labels are distinct, at
        // most one of them matches.
        if (name.equalsIgnoreCase(colorize("&6&l✦ &fShip Color"))) {
            new SheepColor(snakeNPC).open(player);
        }

        if (name.equalsIgnoreCase(colorize("&6&l✦ &fAngry"))) {
            // Toggles by negating the current value and saves right away; the reload of the live
            // NPC happens only through Apply Changes.
            mobSettings.setAngry(!mobSettings.isAngry());
            Statics.saveNPC(snakeNPC);
        }

        if (name.equalsIgnoreCase(colorize("&6&l✦ &fVillager Type"))) {
            new VillagerTypeMenu(snakeNPC).open(player);
        }

        if (name.equalsIgnoreCase(colorize("&6&l✦ &fBaby"))) {
            mobSettings.setBaby(!mobSettings.isBaby());
            Statics.saveNPC(snakeNPC);
        }

        if (name.equalsIgnoreCase(colorize("&6&l✦ &fSize &7(Slime/MagmaCube)"))) {
            // Shift changes the size by five per click instead of one. A size of 3 becomes 8 on a
            // shift-left-click and 2 on a plain right-click.
            int sum = (clickType.isShiftClick() ? 5 : 1);
            if (clickType.isLeftClick()) {
                mobSettings.setSlimeSize(mobSettings.getSlimeSize() + sum);
                Statics.saveNPC(snakeNPC);
            } else if (clickType.isRightClick()) {
                mobSettings.setSlimeSize(mobSettings.getSlimeSize() - sum);
                Statics.saveNPC(snakeNPC);
            } else {
                player.sendMessage(colorize("&eRight-Click increment &a1"));
                player.sendMessage(colorize("&eShift+Right-Click increment &a5"));
                player.sendMessage(colorize("&eLeft-Click decrement &c1"));
                player.sendMessage(colorize("&eShift+Left-Click decrement &c5"));
            }
        }

        if (name.equalsIgnoreCase(colorize("&cBack"))) {
            new AttributesMenu(snakeNPC).open(player);
            return;
        }

        // Closes the inventory before asking the entity manager to reload the NPC by its file
        // name; the message tells the player to move to see the NPC again.
        if (name.equalsIgnoreCase(colorize("&aApply Changes"))) {
            player.closeInventory();
            super.getServerNPC().getEntityManager().reloadNPC(snakeNPC.getFileName());
            player.sendMessage(colorize("&8[&aServerNPC&8]&a Applying changes, please move to see the NPC again."));
            return;
        }

        // Redraws so the status lines reflect the new values; Back and Apply Changes return before
        // reaching this.
        this.updateItems();
    }

    /**
     * Rebuilds one row of setting items in slots 11 to 15, each showing its current value in the
     * lore, plus Back at 27 and Apply Changes at 31.
     */
    private void updateItems() {

        MobSettings mobSettings = snakeNPC.getSettings().getMobSettings();

        this.setItem(11, ItemBuilder.createItem(XMaterial.WHITE_WOOL,
                1, "&6&l✦ &fShip Color",
                String.format("&fStatus: &b%s", mobSettings.getDyeColor().name()),
                "",
                "&7Click to change"));

        this.setItem(12, ItemBuilder.createItem(XMaterial.DIAMOND_SWORD,
                1, "&6&l✦ &fAngry",
                String.format("&fStatus: %s", this.getStatus(mobSettings.isAngry())),
                "",
                "&7Click to change"));

        this.setItem(13, ItemBuilder.createItem(XMaterial.EMERALD,
                1, "&6&l✦ &fVillager Type",
                String.format("&fProfession: &e%s", mobSettings.getProfession().name()),
                String.format("&fType: &e%s", mobSettings.getVillagerType()),
                "",
                "&7Click to change"));

        this.setItem(14, ItemBuilder.createItem(XMaterial.EGG,
                1, "&6&l✦ &fBaby",
                String.format("&fStatus: %s", this.getStatus(mobSettings.isBaby())),
                "",
                "&7Click to change"));

        this.setItem(15, ItemBuilder.createItem(XMaterial.SLIME_BLOCK,
                1, "&6&l✦ &fSize &7(Slime/MagmaCube)",
                String.format("&fStatus: &a%s", mobSettings.getSlimeSize()),
                "",
                "&7Shift-Click add/remove 5",
                "&7Left/Right Click add/remove 1"));

        this.setItem(27, Items.BACK("&cBack", "", "&7Click to go back."));
        this.setItem(31, Items.DONE("&aApply Changes", "", "&7Click apply changes."));

    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        return 4;
    }

    /**
     * Maps a flag to a coloured ACTIVE or INACTIVE label, still in '&' codes for the item builder.
     */
    private String getStatus(boolean isStatus) {
        return isStatus ? "&a&lACTIVE" : "&c&lINACTIVE";
    }

    private String colorize(String temp) {
        return ChatColor.translateAlternateColorCodes('&', temp);
    }

}
