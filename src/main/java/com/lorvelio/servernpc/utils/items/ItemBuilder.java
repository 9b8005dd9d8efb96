package com.lorvelio.servernpc.utils.items;

import com.lorvelio.npcapi.entities.PlayerNPC;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.cryptomorin.xseries.XMaterial;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Static helpers that build colored item stacks with every item flag hidden.
 */
public class ItemBuilder {

    /**
     * Creates an {@link ItemStack} based on the provided {@link XMaterial}
     *
     * @param type   {@link XMaterial} to be used for the item
     * @param amount to set the item to
     * @param name   to be set to the item meta
     * @param lore   lore to be set to the item meta
     */
    public static ItemStack createItem(XMaterial type, int amount, String name, String... lore) {
        ItemStack item = type.parseItem();

        // With assertions disabled, a material that cannot be parsed fails on the next line with a
        // NullPointerException.
        assert item != null;
        item.setAmount(amount);
        ItemMeta itemMeta = item.getItemMeta();

        assert itemMeta != null;
        itemMeta.setDisplayName(colorize(name));
        // An empty lore array gives an empty lore list, not a null one.
        itemMeta.setLore(colorize(lore));

        item.setItemMeta(itemMeta);

        return hideAttributes(item);
    }

    /**
     * Creates an {@link ItemStack} based on the provided {@link Material}
     *
     * @param type   {@link Material} to be used for the item
     * @param amount to set the item to
     * @param name   to be set to the item meta
     * @param lore   lore to be set to the item meta
     */
    public static ItemStack createItem(Material type, int amount, String name, String... lore) {
        // Goes through XMaterial so the legacy and modern names of a material both resolve.
        ItemStack item = XMaterial.matchXMaterial(type).parseItem();

        assert item != null;
        item.setAmount(amount);
        ItemMeta itemMeta = item.getItemMeta();

        assert itemMeta != null;
        itemMeta.setDisplayName(colorize(name));
        itemMeta.setLore(colorize(lore));

        item.setItemMeta(itemMeta);

        return hideAttributes(item);
    }

    /**
     * Creates an {@link ItemStack} based off of a regular item;
     * an empty name or lore leaves the existing one untouched
     */
    public static ItemStack createItem(ItemStack item, int amount, String name, String... lore) {
        // Unlike the other overloads, a null item is passed back as null and does not throw.
        if (item == null) return null;
        item.setAmount(amount);
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null) {
            // The name must not be null, because isEmpty is called on it.
            if (!name.isEmpty()) itemMeta.setDisplayName(colorize(name));
            if (lore.length > 0) itemMeta.setLore(colorize(lore));
            // Meta is only written back when something changed.
            if (!name.isEmpty() || lore.length > 0) item.setItemMeta(itemMeta);
        }
        return hideAttributes(item);
    }

    /**
     * Creates an {@link ItemStack} based on the provided {@link XMaterial}
     *
     * @param type {@link XMaterial} to be used for the item
     */
    public static ItemStack createItem(XMaterial type, int amount) {
        ItemStack item = type.parseItem();

        // The amount is set with no range check; the server's own limits apply.
        assert item != null;
        item.setAmount(amount);

        return hideAttributes(item);
    }

    private static String colorize(String text) {
        // '&' followed by a color code becomes a section-sign code, so "&aHi" shows as green "Hi".
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private static List<String> colorize(String[] content) {
        return Arrays.stream(content).map(ItemBuilder::colorize).collect(Collectors.toList());
    }

    /**
     * Adds every {@link org.bukkit.inventory.ItemFlag} to the item if it has no flags yet
     */
    public static ItemStack hideAttributes(ItemStack item) {
        if (item == null) return null;
        final ItemMeta itemMeta = item.getItemMeta();
        // Air has no meta, and so nothing to hide.
        if (itemMeta == null) return item;
        // Flags are only added when the item has none, so items with flags set by the caller keep
        // exactly those.
        if (isNullOrEmpty(itemMeta.getItemFlags())) {
            itemMeta.addItemFlags(ItemFlag.values());
            item.setItemMeta(itemMeta);
        }
        return item;
    }

    private static boolean isNullOrEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static ItemStack createSkull(String texture, String name, String... lore) {
        final ItemStack itemStack = XMaterial.PLAYER_HEAD.parseItem();
        Objects.requireNonNull(itemStack, "The head item is null, please report this in discord: https://community.example");
        // The cast relies on PLAYER_HEAD always yielding SkullMeta.
        final SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
        assert skullMeta != null;
        skullMeta.setDisplayName(colorize(name));
        skullMeta.setLore(colorize(lore));
        itemStack.setItemMeta(skullMeta);
        // A null texture gives a plain head that has the name and lore but no skin.
        if (texture == null) return hideAttributes(itemStack);
        return hideAttributes(ServerNPC.getInstance().getEntityCreator().setHeadTexture(itemStack, texture));
    }

    public static ItemStack createSkull(GameProfile profile, String name, String... lore) {
        final ItemStack itemStack = XMaterial.PLAYER_HEAD.parseItem();
        Objects.requireNonNull(itemStack, "The head item is null, please report this in discord: https://community.example");
        final SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
        assert skullMeta != null;
        skullMeta.setDisplayName(colorize(name));
        skullMeta.setLore(colorize(lore));
        itemStack.setItemMeta(skullMeta);
        // A null profile gives a plain head that has the name and lore but no skin.
        if (profile == null) return hideAttributes(itemStack);
        return hideAttributes(ServerNPC.getInstance().getEntityCreator().setHeadTexture(itemStack, profile));
    }

    public static ItemStack createSkull(SnakeNPC npc, String name, String... lore) {
        // Only player NPCs have a skin to show; every other NPC type gets a villager spawn egg as
        // its icon.
        if (npc instanceof PlayerNPC) return createSkull(((PlayerNPC) npc).getSkinData().getValue(), name, lore);
        return createItem(XMaterial.VILLAGER_SPAWN_EGG, 1, name, lore);
    }

}
