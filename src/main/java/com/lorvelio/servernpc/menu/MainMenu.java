/*
 * Builds the plugin's main inventory page and routes clicks on its items. The constructor sets the
 * title and fills the slots once through updateItems. That method reads NPC counts from the entity
 * manager and feature flags from Statics, so the Information lore only reflects the moment this
 * menu was built. onClick ignores the slot and identifies the clicked item by its display name
 * after Statics.strip. Depending on the name it opens the NPC list, hands out an editing wand,
 * sends a chat message or runs the merchant command. Renaming an item in updateItems therefore
 * requires the matching check in onClick to change too.
 */
package com.lorvelio.servernpc.menu;

import com.google.common.collect.Lists;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.entities.entities.NPCHuman;
import com.lorvelio.servernpc.entities.entities.NPCMob;
import com.lorvelio.servernpc.menu.impl.paginated.NPCListMenu;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.XSound;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.ArrayList;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class MainMenu extends Menu {

    public MainMenu() {
        // updateItems is private and only called here, so the stats in the lore do not refresh
        // while this menu stays open.
        super("&6&l● &fServerNPC &b➟ &fMain Page", "none");
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack itemStack, int slot, ClickType clickType) {
        // Items without meta fail here through requireNonNull; names are compared
        // case-insensitively.
        String displayName = Statics.strip(
                Objects.requireNonNull(itemStack.getItemMeta()).getDisplayName()
        );
        if (displayName.equalsIgnoreCase(Statics.strip("✦ See NPCs"))) {
            new NPCListMenu("&6&l● &fServerNPC ➟ &fNPCs List")
                    .open(player);
        } else if (displayName.equalsIgnoreCase(Statics.strip(Objects.requireNonNull(Statics.NPCWand().getItemMeta()).getDisplayName()))) {
            player.closeInventory();
            // Each click adds a new wand copy to the player's inventory.
            player.getInventory().addItem(Statics.NPCWand());
            XSound.ENTITY_EXPERIENCE_ORB_PICKUP.play(player, 1F, 0F);
        } else if (displayName.contains("Feedback")) {
            player.sendMessage(color("&8[&aServerNPC&8] &fJoin to my discord clicking the link :) &a&nhttps://chat.plugin.example"));
        } else if (displayName.contains("Merchant")) {
            player.closeInventory();
            // performCommand runs the command as if the player typed it, so that command's own
            // permission checks apply.
            player.performCommand("snpc merchant");
        }
    }

    @Override
    public void onClose(Player player) {

    }

    /**
     * Builds the lore for the stats item. Created counts every raw entity, while Human and Mob
     * count only instances of those classes. For example, 5 entities with 3 NPCHuman and 1 NPCMob
     * show Created 5, Human 3, Mob 1.
     */
    private void updateItems() {
        ArrayList<String> informationLore = Lists.newArrayList(
                "",
                "&fHere you will see some stats of &b&lServerNPC",
                "",
                "&6➥ &fCreated NPCs &a" + getServerNPC().getEntityManager().getRawEntities().size(),
                "   &e➥ &fHuman &a" + getServerNPC().getEntityManager().getRawEntities().stream().filter(x -> x instanceof NPCHuman).count(),
                "   &e➥ &fMob &a" + getServerNPC().getEntityManager().getRawEntities().stream().filter(x -> x instanceof NPCMob).count(),
                "",
                "&6➥ &fPlaceholderAPI " + (Statics.placeholderApi ? "&a&lENABLED" : "&c&lDISABLED"),
                "&6➥ &fHolograms &a" + Statics.holographicImplementation,
                "&6➥ &fLabymod " + (Statics.labymodHook ? "&A&lENABLED" : "&c&lDISABLED"),
                "&6➥ &fVersion &a" + Statics.version,
                "&6➥ &fBeta Features &a" + (Statics.BETA ? "&a&lENABLED" : "&c&lDISABLED"),
                ""
        );

        ArrayList<String> feedbackLore = Lists.newArrayList(
                "",
                "&fIf you like the project please leave a review.",
                "&fFound a bug? Open a ticket on my discord :D",
                "&6➥ &fDiscord &ahttps://chat.plugin.example",
                "",
                "&7Click to get the links"
        );


        // The four items in slots 10, 12, 14 and 16 are matched in onClick by their names, not by
        // these slot numbers.
        setItem(10, ItemBuilder.createItem(XMaterial.LIME_DYE, 1, "&b&l✦ &fInformation", informationLore.toArray(new String[0])));
        setItem(12, ItemBuilder.createItem(XMaterial.TRIPWIRE_HOOK, 1, "&b&l✦ &fSee NPCs",
                "",
                "&7Click to see all &bNPCs"));
        setItem(14, ItemBuilder.createItem(XMaterial.NETHER_STAR, 1, "&b&l✦ &fFeedback", feedbackLore.toArray(new String[0])));
        setItem(16, ItemBuilder.createItem(XMaterial.EMERALD_BLOCK, 1, "&b&l✦ &fMerchant",
                "",
                "&7Click to see &dMerchants&7 commands."));
        setItem(31, ItemBuilder.createItem(Statics.NPCWand(), 1, "", "", "&7Click to obtain the &bEditing Wand Tool"));
    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        // The highest slot set in updateItems is 31, so whatever size Menu derives from this value
        // must cover it.
        return 4;
    }

    private String color(String toColor) {
        // Only used for the Feedback chat message. Item names go to ItemBuilder with their & codes
        // untranslated.
        return ChatColor.translateAlternateColorCodes('&', toColor);
    }
}
