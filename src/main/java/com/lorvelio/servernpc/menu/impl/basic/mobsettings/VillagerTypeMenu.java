/*
 * Edits a given NPC's villager profession and, on server versions listed in Statics.vTypeVersion,
 * its villager type. Professions and types are matched by stripped display name against the enum
 * constant names, in that order. A match or a Reset saves the NPC, reloads it and closes the menu.
 * The menu's layout and its size both depend on the same version check.
 */
package com.lorvelio.servernpc.menu.impl.basic.mobsettings;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.basic.MobSettingsMenu;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.enums.SnakeColors;
import com.lorvelio.servernpc.utils.enums.VillagerTypes;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class VillagerTypeMenu extends Menu {


    private final SnakeNPC snakeNPC;
    public VillagerTypeMenu(SnakeNPC snakeNPC) {
        super("&0Villager Type of " + snakeNPC.getDisplayName(),snakeNPC.getFileName());
        this.snakeNPC = snakeNPC;
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack item, int slot, ClickType clickType) {
        String display = Statics.strip(Objects.requireNonNull(item.getItemMeta()).getDisplayName());
        NPCSettings npcSettings = snakeNPC.getSettings();

        // Professions are checked before villager types, so a name present in both enums is
        // treated as a profession.
        for (Villager.Profession value : Villager.Profession.values()) {
            if (display.equalsIgnoreCase(value.name())) {
                Console.debug(String.format("[%s] clicking item %s", this.getClass().getSimpleName(), display));
                npcSettings.getMobSettings().setProfession(value);
                applyChanges(player);
                return;
            }
        }

        for (VillagerTypes value : VillagerTypes.values()) {
            if (display.equalsIgnoreCase(value.name())) {
                Console.debug(String.format("[%s] clicking item %s", this.getClass().getSimpleName(), display));
                // The type is stored as its constant name rather than the enum value.
                npcSettings.getMobSettings().setVillagerType(value.name());
                applyChanges(player);
                return;
            }
        }

        if (display.equalsIgnoreCase("Reset")) {
            // Reset only sets the profession back to FARMER. The villager type stays as it is.
            npcSettings.getMobSettings().setProfession(Villager.Profession.FARMER);
            applyChanges(player);
        } else if (display.equalsIgnoreCase("Back")) {
            new MobSettingsMenu(snakeNPC).open(player);
            return;
        }
        // This rebuild runs only for clicks that match nothing, because every other branch returns
        // first.
        updateItems();

    }

    /**
     * Closing needs no action. Changes are applied on click, not when the menu closes.
     */
    @Override
    public void onClose(Player player) {

    }

    /**
     * The NPC file is saved before the reload, so the reload picks up the new profession or type.
     */
    void applyChanges(Player player){
        player.closeInventory();
        Statics.saveNPC(snakeNPC);
        getServerNPC().getEntityManager().reloadNPC(snakeNPC.getFileName());
        player.sendMessage(color("&8[&aServerNPC&8]&a Applying changes, please move to see the NPC again."));
    }

    private void updateItems() {
        getInventory().clear();
        // Professions fill the free slots in enum order from the start of the cleared inventory,
        // above the separator row at slots 18 to 26.
        for (Villager.Profession value : Villager.Profession.values()) {
            this.addItem(ItemBuilder.createItem(XMaterial.FILLED_MAP,
                    1,ChatColor.DARK_GREEN + value.name(),"",ChatColor.GRAY + "Click to change"));
        }
        // The type section only exists when the running version is in the list. Otherwise only
        // professions, Reset and Back are shown.
        if (Statics.vTypeVersion.contains(Statics.version)) {
            for (int i = 18; i < 27; i++) {
                this.setItem(i, ItemBuilder.createItem(XMaterial.GRAY_STAINED_GLASS, 1, ""));
            }
            // Types go in consecutive slots from 27, so the third VillagerTypes constant sits in
            // slot 29.
            int i = 27;
            for (VillagerTypes value : VillagerTypes.values()) {
                setItem(i, ItemBuilder.createItem(value.getMaterial(), 1, ChatColor.GREEN + value.name() , "" , "&7Click to select"));
                i++;
            }
            this.setItem(49, ItemBuilder.createItem(SnakeColors.RESET.getMaterial(),1,"&fReset","",ChatColor.GRAY + "Click to reset"));
            this.setItem(45, Items.BACK("&cBack","","&7Click to go back."));
        } else {
            this.setItem(31, ItemBuilder.createItem(SnakeColors.RESET.getMaterial(),1,"&fReset","",ChatColor.GRAY + "Click to reset"));
            this.setItem(27, Items.BACK("&cBack","","&7Click to go back."));
        }

    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    @Override
    public int getInvSize(ServerNPC plugin, String path) {
        // This uses the same check as updateItems, so slots 45 and 49 are only used when the
        // larger size, 6, is returned. The smaller layout places its buttons at slots 27 and 31.
        if (Statics.vTypeVersion.contains(Statics.version)) {
            return 6;
        } else {
            return 4;
        }
    }
}
