/*
 * Lets a player edit an NPC's equipment through a chest menu. Each equipment slot shows either the
 * stored item, relabelled, or a white glass pane placeholder. A click is matched to a slot by the
 * clicked item's stripped display name. A middle click stores air in that slot, and any other
 * click moves the item on the player's cursor into it. Each change is written to the NPC's
 * inventory settings, equipped on the NPC and saved through Statics.saveNPC, then updateItems
 * redraws the menu from those settings; Back opens NPCMenu instead.
 */
package com.lorvelio.servernpc.menu.impl.basic;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.servernpc.ServerNPC;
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

public class InventoryMenu extends Menu {

    /**
     * The NPC being edited; every read and write in this menu goes through its inventory settings
     * and its equip method.
     */
    private final SnakeNPC snakeNPC;

    public InventoryMenu(SnakeNPC npc) {
        super("Inventory for " + npc.getDisplayName(), null);
        this.snakeNPC = npc;
        // Items are placed at construction so the menu is filled before it is first opened;
        // onClick calls updateItems again after each change.
        this.updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack clicked, int i, ClickType clickType) {

        // The stripped display name is the only key used to find the clicked slot. The labels
        // given in updateItems ('&cHelmet', '&cChestPlate' and so on) must therefore still equal
        // these names, ignoring case, after Statics.strip. requireNonNull throws a
        // NullPointerException if the clicked item has no meta.
        String name = Statics.strip(Objects.requireNonNull(clicked.getItemMeta()).getDisplayName());

        // Each branch below follows the same steps for one slot: update the stored setting, equip
        // the NPC so the change shows at once, message the player, then save.
        if (name.equalsIgnoreCase("Helmet")) {
            ItemSlot slot = ItemSlot.HELMET;
            // A middle click clears the slot by storing and equipping an air item, so no cursor
            // item is needed.
            if (clickType == ClickType.MIDDLE) {
                snakeNPC.getSettings().getInventorySettings().setHelmet(XMaterial.AIR.parseItem());
                snakeNPC.equip(slot, XMaterial.AIR.parseItem());
                player.sendMessage(colorize("&aHas been removed helmet from &e" + snakeNPC.getDisplayName()));
            } else {
                // An empty cursor would otherwise be stored as if it were a real item; returning
                // here also skips the save and the redraw.
                if (player.getItemOnCursor().getType() == XMaterial.AIR.parseMaterial()) {
                    player.sendMessage(colorize("&cYou need a item in your cursor for change it :)"));
                    return;
                }
                // The same cursor item goes to both the stored settings and the live NPC.
                snakeNPC.getSettings().getInventorySettings().setHelmet(player.getItemOnCursor());
                snakeNPC.equip(slot, player.getItemOnCursor());
                // The message reads the cursor's type, so it must run before the next line
                // replaces the cursor.
                player.sendMessage(colorize("&aHas been set &e" + player.getItemOnCursor().getType() + "&a, to &e" + snakeNPC.getDisplayName()));
                // Emptying the cursor means the player no longer holds the item that now sits in
                // the NPC's slot.
                player.setItemOnCursor(ItemBuilder.createItem(XMaterial.AIR, 1));
            }
            // Saved after either branch, so removals and replacements both persist.
            Statics.saveNPC(snakeNPC);
        } else if (name.equalsIgnoreCase("ChestPlate")) {
            ItemSlot slot = ItemSlot.CHEST_PLATE;
            if (clickType == ClickType.MIDDLE) {
                snakeNPC.getSettings().getInventorySettings().setChest(XMaterial.AIR.parseItem());
                snakeNPC.equip(slot, XMaterial.AIR.parseItem());
                player.sendMessage(colorize("&aHas been removed chestplate from &e" + snakeNPC.getDisplayName()));
            } else {
                if (player.getItemOnCursor().getType() == XMaterial.AIR.parseMaterial()) {
                    player.sendMessage(colorize("&cYou need a item in your cursor for change it :)"));
                    return;
                }
                snakeNPC.getSettings().getInventorySettings().setChest(player.getItemOnCursor());
                snakeNPC.equip(slot, player.getItemOnCursor());
                player.sendMessage(colorize("&aHas been set &e" + player.getItemOnCursor().getType() + "&a, to &e" + snakeNPC.getDisplayName()));
                player.setItemOnCursor(ItemBuilder.createItem(XMaterial.AIR, 1));
            }
            Statics.saveNPC(snakeNPC);
        } else if (name.equalsIgnoreCase("Leggings")) {
            ItemSlot slot = ItemSlot.LEGGINGS;
            if (clickType == ClickType.MIDDLE) {
                snakeNPC.getSettings().getInventorySettings().setLegs(XMaterial.AIR.parseItem());
                snakeNPC.equip(slot, XMaterial.AIR.parseItem());
                player.sendMessage(colorize("&aHas been removed leggings from &e" + snakeNPC.getDisplayName()));
            } else {
                if (player.getItemOnCursor().getType() == XMaterial.AIR.parseMaterial()) {
                    player.sendMessage(colorize("&cYou need a item in your cursor for change it :)"));
                    return;
                }
                snakeNPC.getSettings().getInventorySettings().setLegs(player.getItemOnCursor());
                snakeNPC.equip(slot, player.getItemOnCursor());
                player.sendMessage(colorize("&aHas been set &e" + player.getItemOnCursor().getType() + "&a, to &e" + snakeNPC.getDisplayName()));
                player.setItemOnCursor(ItemBuilder.createItem(XMaterial.AIR, 1));
            }
            Statics.saveNPC(snakeNPC);
        } else if (name.equalsIgnoreCase("Boots")) {
            ItemSlot slot = ItemSlot.BOOTS;
            if (clickType == ClickType.MIDDLE) {
                snakeNPC.getSettings().getInventorySettings().setBoots(XMaterial.AIR.parseItem());
                snakeNPC.equip(slot, XMaterial.AIR.parseItem());
                player.sendMessage(colorize("&aHas been removed boots from &e" + snakeNPC.getDisplayName()));
            } else {
                if (player.getItemOnCursor().getType() == XMaterial.AIR.parseMaterial()) {
                    player.sendMessage(colorize("&cYou need a item in your cursor for change it :)"));
                    return;
                }
                snakeNPC.getSettings().getInventorySettings().setBoots(player.getItemOnCursor());
                snakeNPC.equip(slot, player.getItemOnCursor());
                player.sendMessage(colorize("&aHas been set &e" + player.getItemOnCursor().getType() + "&a, to &e" + snakeNPC.getDisplayName()));
                player.setItemOnCursor(ItemBuilder.createItem(XMaterial.AIR, 1));
            }
            Statics.saveNPC(snakeNPC);
        } else if (name.equalsIgnoreCase("Hand")) {
            ItemSlot slot = ItemSlot.HAND;
            if (clickType == ClickType.MIDDLE) {
                snakeNPC.getSettings().getInventorySettings().setMainHand(XMaterial.AIR.parseItem());
                snakeNPC.equip(slot, XMaterial.AIR.parseItem());
                player.sendMessage(colorize("&aHas been removed hand from &e" + snakeNPC.getDisplayName()));
            } else {
                if (player.getItemOnCursor().getType() == XMaterial.AIR.parseMaterial()) {
                    player.sendMessage(colorize("&cYou need a item in your cursor for change it :)"));
                    return;
                }
                snakeNPC.getSettings().getInventorySettings().setMainHand(player.getItemOnCursor());
                snakeNPC.equip(slot, player.getItemOnCursor());
                player.sendMessage(colorize("&aHas been set &e" + player.getItemOnCursor().getType() + "&a, to &e" + snakeNPC.getDisplayName()));
                player.setItemOnCursor(ItemBuilder.createItem(XMaterial.AIR, 1));
            }
            Statics.saveNPC(snakeNPC);
        } else if (name.equalsIgnoreCase("Second Hand")) {
            // OFF_HAND can only be reached when updateItems has placed the Second Hand item, which
            // it skips on versions listed in Statics.oneHandVersions.
            ItemSlot slot = ItemSlot.OFF_HAND;
            if (clickType == ClickType.MIDDLE) {
                snakeNPC.getSettings().getInventorySettings().setSecondHand(XMaterial.AIR.parseItem());
                snakeNPC.equip(slot, XMaterial.AIR.parseItem());
                player.sendMessage(colorize("&aHas been removed second hand from &e" + snakeNPC.getDisplayName()));
            } else {
                if (player.getItemOnCursor().getType() == XMaterial.AIR.parseMaterial()) {
                    player.sendMessage(colorize("&cYou need a item in your cursor for change it :)"));
                    return;
                }
                snakeNPC.getSettings().getInventorySettings().setSecondHand(player.getItemOnCursor());
                snakeNPC.equip(slot, player.getItemOnCursor());
                player.sendMessage(colorize("&aHas been set &e" + player.getItemOnCursor().getType() + "&a, to &e" + snakeNPC.getDisplayName()));
                player.setItemOnCursor(ItemBuilder.createItem(XMaterial.AIR, 1));
            }
            Statics.saveNPC(snakeNPC);
        }

        // Checked outside the slot chain. Returning here skips updateItems because a new NPCMenu
        // replaces this one.
        if (name.equalsIgnoreCase("Back")) {
            new NPCMenu(snakeNPC).open(player);
            return;
        }
        // Redraws after any other click, including clicks that matched no name, so each slot shows
        // the settings as they are now.
        this.updateItems();
    }

    /**
     * The only field is the NPC reference, so closing needs no cleanup.
     */
    @Override
    public void onClose(Player player) {

    }

    /**
     * Builds each slot from the stored inventory settings. A null or air item shows a white glass
     * pane with a click hint, and any other item is shown relabelled with the slot name and a
     * middle-click hint. Slots 4, 13, 22 and 31 are each nine apart, so with rows of nine they
     * form one column for helmet, chestplate, leggings and boots. The hand at 14 sits right of the
     * chestplate and the second hand at 12 sits left of it.
     */
    private void updateItems() {
        ItemStack helmet = this.snakeNPC.getSettings().getInventorySettings().getHelmet();
        ItemStack chest = this.snakeNPC.getSettings().getInventorySettings().getChest();
        ItemStack legs = this.snakeNPC.getSettings().getInventorySettings().getLegs();
        ItemStack boots = this.snakeNPC.getSettings().getInventorySettings().getBoots();
        ItemStack mainHand = this.snakeNPC.getSettings().getInventorySettings().getMainHand();

        // Placeholders are built up front and used for both the null case and the air case, so the
        // player sees no difference between them.
        ItemStack helm = ItemBuilder.createItem(XMaterial.WHITE_STAINED_GLASS_PANE, 1, "&cHelmet", "", "&7Click with item to change");
        ItemStack chestPlate = ItemBuilder.createItem(XMaterial.WHITE_STAINED_GLASS_PANE, 1, "&cChestPlate", "", "&7Click with item to change");
        ItemStack leggings = ItemBuilder.createItem(XMaterial.WHITE_STAINED_GLASS_PANE, 1, "&cLeggings", "", "&7Click with item to change");
        ItemStack bootsItem = ItemBuilder.createItem(XMaterial.WHITE_STAINED_GLASS_PANE, 1, "&cBoots", "", "&7Click with item to change");
        ItemStack handItem = ItemBuilder.createItem(XMaterial.WHITE_STAINED_GLASS_PANE, 1, "&cHand", "", "&7Click with item to change");

        if (containsItem(helmet)) {
            if (helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
                this.setItem(4, helm);
            } else {
                // The label repeats the slot name so onClick can still find the slot once it holds
                // a real item.
                this.setItem(4, ItemBuilder.createItem(helmet, 1, "&cHelmet", "", "&7Middle-Click to remove"));
            }
        } else {
            this.setItem(4, helm);
        }

        if (containsItem(chest)) {
            if (chest.getType().equals(XMaterial.AIR.parseMaterial())) {
                this.setItem(13, chestPlate);
            } else {
                this.setItem(13, ItemBuilder.createItem(chest, 1, "&cChestPlate", "", "&7Middle-Click to remove"));
            }
        } else {
            this.setItem(13, chestPlate);
        }

        if (containsItem(legs)) {
            if (legs.getType().equals(XMaterial.AIR.parseMaterial())) {
                this.setItem(22, leggings);
            } else {
                this.setItem(22, ItemBuilder.createItem(legs, 1, "&cLeggings", "", "&7Middle-Click to remove"));
            }
        } else {
            this.setItem(22, leggings);
        }


        if (containsItem(boots)) {
            if (boots.getType().equals(XMaterial.AIR.parseMaterial())) {
                this.setItem(31, bootsItem);
            } else {
                this.setItem(31, ItemBuilder.createItem(boots, 1, "&cBoots", "", "&7Middle-Click to remove"));
            }
        } else {
            this.setItem(31, bootsItem);
        }

        if (containsItem(mainHand)) {
            if (mainHand.getType().equals(XMaterial.AIR.parseMaterial())) {
                this.setItem(14, handItem);
            } else {
                this.setItem(14, ItemBuilder.createItem(mainHand, 1, "&cHand", "", "&7Middle-Click to remove"));
            }
        } else {
            this.setItem(14, handItem);
        }

        // The second-hand slot is drawn only when the running version is not in
        // Statics.oneHandVersions; otherwise slot 12 is left untouched.
        if (!Statics.oneHandVersions.contains(Statics.version)) {
            ItemStack secondHandSlot = ItemBuilder.createItem(XMaterial.WHITE_STAINED_GLASS_PANE, 1, "&cSecond Hand", "", "&7Click with item to change");
            ItemStack secondHand = this.snakeNPC.getSettings().getInventorySettings().getSecondHand();
            if (containsItem(secondHand)) {
                if (secondHand.getType().equals(XMaterial.AIR.parseMaterial())) {
                    this.setItem(12, secondHandSlot);
                } else {
                    this.setItem(12, ItemBuilder.createItem(secondHand, 1, "&cSecond Hand", "", "&7Middle-Click to remove"));
                }
            } else {
                this.setItem(12, secondHandSlot);
            }
        }

        // The Back item is drawn on every redraw, and its display name is what onClick compares
        // against 'Back'.
        this.setItem(27, Items.BACK("&cBack", "", "&7Click to go back."));
    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        // The size value handed to Menu; the highest slot used here is 31, which has to fit in the
        // inventory built from it.
        return 4;
    }

    /**
     * Only tests for null; an air item passes and is caught by the callers' separate air check.
     */
    private boolean containsItem(ItemStack itemStack) {
        return itemStack != null;
    }

    /**
     * Turns '&' colour codes into Bukkit's section-sign codes for chat messages and comparisons.
     */
    private String colorize(String temp) {
        return ChatColor.translateAlternateColorCodes('&', temp);
    }
}
