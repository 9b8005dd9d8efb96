package com.lorvelio.servernpc.utils.items;

import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.enums.ActionType;

import org.bukkit.inventory.ItemStack;

/**
 * The buttons the menus share.
 */
public class Items {

    /**
     * Menus tell buttons apart by name, so the name given must match the label the menu checks
     * for.
     */
    public static ItemStack BACK(String name, String... lore) {
        return ItemBuilder.createItem(XMaterial.ARROW, 1, name, lore);
    }

    public static ItemStack DONE(String name, String... lore) {
        return ItemBuilder.createItem(XMaterial.LIME_DYE, 1, name, lore);
    }

    /**
     * An action type's button, named "Action ➟ TYPE" as SelectActionMenu reads it.
     */
    public static ItemStack ACTION(ActionType type) {
        // The name uses the constant's name, so renaming a constant changes the button and what is
        // read from it.
        return ItemBuilder.createItem(type.getItemMaterial(), 1, "&aAction ➟ &e" + type.name(), "", "&7Click to add a &e" + type.name() + "&7 action.");
    }
}
