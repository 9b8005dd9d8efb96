/*
 * The main edit menu for one NPC, linking to skin entry and to the inventory, hologram, action and
 * attribute editors. updateItems places the entry items only at construction, so the lore
 * summarising look-close and glowing reflects the settings as they were when this menu was built.
 * onClick first requires a staff record for the player from the staff manager. It then matches the
 * clicked item's translated display name against the translated labels and opens the matching
 * editor for the same NPC.
 */
package com.lorvelio.servernpc.menu.impl.basic;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.paginated.ActionsMenu;
import com.lorvelio.servernpc.menu.impl.paginated.NPCHolograms;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.XSound;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.menus.Menu;
import com.lorvelio.servernpc.utils.player.StaffPlayer;

import java.util.ArrayList;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class NPCMenu extends Menu {

    private final SnakeNPC snakeNPC;

    public NPCMenu(SnakeNPC npc) {
        super("&0" + npc.getDisplayName() + "'s Menu", npc.getFileName());
        this.snakeNPC = npc;
        this.updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack clicked, int slot, ClickType clickType) {
        String name = colorize(Objects.requireNonNull(clicked.getItemMeta()).getDisplayName());
        // A missing staff record ends the click: the player is told to rejoin and the inventory is
        // closed before any option runs.
        StaffPlayer staffPlayer = super.getServerNPC().getStaffManager().getPlayer(player);
        if (staffPlayer == null) {
            player.sendMessage(colorize("&6&l● &fServerNPC &b➟ &fPlease rejoin. You don't have the permissions needed to edit the NPCs. If this problem persist please report this on &n&ahttps://discord.servernpc.example"));
            player.closeInventory();
            return;
        }
        if (this.snakeNPC == null) {
            player.closeInventory();
            player.sendMessage(colorize("&6&l● &fServerNPC &b➟ &fWeird, the npc don't exist."));
            return;
        }

        // The skin is not picked in a menu. The NPC and a skin-change flag are stored on the staff
        // record, the inventory is closed, and the player is prompted to type a skin name or
        // 'cancel' in chat.
        if (name.equalsIgnoreCase(colorize("&b&l✦ &fNPC Skin"))) {
            player.closeInventory();
            staffPlayer.setSnakeNPC(snakeNPC);
            staffPlayer.setSkinChange(true);
            player.sendMessage(colorize("&6&l● &fServerNPC &b➟ &fPlease write the NPC skin. You can use &eMineskin.org&f skins and &aMojang Mames&f."));
            player.sendMessage(colorize("&6&l● &fServerNPC &b➟ &fWrite &ccancel&f to cancel skin action."));
            // Played at volume 1 and pitch 0 as a cue that chat input is now expected.
            XSound.ENTITY_CHICKEN_EGG.play(player, 1f, 0f);
        } else if (name.equalsIgnoreCase(colorize("&b&l✦ &fInventory"))) {
            new InventoryMenu(snakeNPC).open(player);
        } else if (name.equalsIgnoreCase(colorize("&b&l✦ &fHologram"))) {
            // The hologram and action editors take their title as an argument, unlike the other
            // editors opened here.
            new NPCHolograms("&6&l● &fServerNPC &b➟ &fNPC Holograms", snakeNPC).open(player);
        } else if (name.equalsIgnoreCase(colorize("&b&l✦ &fActions"))) {
            new ActionsMenu("&6&l● &fServerNPC &b➟ &fNPC Actions", snakeNPC).open(player);
        } else if (name.equalsIgnoreCase(colorize("&b&l✦ &fAttributes"))) {
            new AttributesMenu(snakeNPC).open(player);
        }
    }

    private void updateItems() {

        // Throws a NullPointerException with a report message if the NPC is missing, before any
        // item is built.
        Objects.requireNonNull(snakeNPC, "NPC Is null, please report this on discord.servernpc.example");

        // The Attributes lore shows look-close and glowing as ENABLED or DISABLED from the current
        // settings, while seated and sleeping are fixed text.
        ArrayList<String> lore = Lists.newArrayList("",
                "&fAttributes",
                "",
                "   &6➥ &fLook close &a" + (snakeNPC.getSettings().getLookSettings().isLookClose() ?
                        "&a&lENABLED" : "&c&lDISABLED"),
                "   &6➥ &fGlowing Effect (> 1.9) &a" + (snakeNPC.getSettings().getGlowingSettings().isGlowing() ?
                        "&a&lENABLED" : "&c&lDISABLED"),
                "   &6➥ &fSeated &cSOON",
                "   &6➥ &fSleeping &cSOON",
                "",
                "&fClick to change Attributes");
        // Entries sit at slots 11, 13 and 15 in the second row and at 21 and 23 in the third;
        // onClick finds them by the labels given here.
        this.setItem(11, ItemBuilder.createSkull(this.snakeNPC, "&b&l✦ &fNPC Skin", "", "&7Click to change NPC skin."));
        this.setItem(13, ItemBuilder.createItem(XMaterial.CHEST, 1, "&b&l✦ &fInventory", "", "&7Click to configure NPC inventory."));
        this.setItem(15, ItemBuilder.createItem(XMaterial.BOOK, 1, "&b&l✦ &fHologram", "", "&7Click to add,remove and set hologram"));
        this.setItem(21, ItemBuilder.createItem(XMaterial.COMMAND_BLOCK, 1, "&b&l✦ &fActions", "", "&7Click to add and remove actions"));
        this.setItem(23, ItemBuilder.createItem(XMaterial.ARMOR_STAND, 1, "&b&l✦ &fAttributes", lore.toArray(new String[0])));
    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        // The size value handed to Menu; the highest slot used here is 23.
        return 4;
    }

    /**
     * Translates '&' codes so labels and messages compare and display in Bukkit's colour format.
     */
    private String colorize(String temp) {
        return ChatColor.translateAlternateColorCodes('&', temp);
    }

}
