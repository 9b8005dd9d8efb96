/*
 * Shows one NPC's attribute toggles (look close and glowing, plus mob settings for mob NPCs) and
 * leads to their submenus. Clicks are matched by the display name after & codes are translated. A
 * look-close toggle writes the NPC's settings and persists them with Statics.saveNPC. After any
 * click other than Back, updateItems redraws the items, so the status lore and icons show the
 * current values.
 */
package com.lorvelio.servernpc.menu.impl.basic;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Statics;
import com.cryptomorin.xseries.XMaterial;
import com.lorvelio.servernpc.utils.items.ItemBuilder;
import com.lorvelio.servernpc.utils.items.Items;
import com.lorvelio.servernpc.utils.menus.Menu;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class AttributesMenu extends Menu {
    /**
     * The NPC whose settings every click reads and writes; also passed on to the submenus.
     */
    private final SnakeNPC snakeNPC;

    public AttributesMenu(SnakeNPC npc) {
        super("&0Attributes for " + npc.getDisplayName(), npc.getFileName());
        this.snakeNPC = npc;
        updateItems();
    }

    @Override
    public void onClick(Player player, @NotNull ItemStack itemStack, int slot, ClickType clickType) {
        // Unlike the other menus, the name is colour-translated rather than stripped. The targets
        // below are translated the same way, so codes must match exactly (case-insensitively).
        String displayName = color(Objects.requireNonNull(itemStack.getItemMeta()).getDisplayName());
        if (displayName.equalsIgnoreCase(color("&6&l✦ &fLook close"))) {
            // Flips the stored flag. When it ends up off, setDefaultLooking is called with the
            // clicking player before saving.
            boolean lookClose = snakeNPC.getSettings().getLookSettings().isLookClose();
            snakeNPC.getSettings().getLookSettings().setLookClose(!lookClose);
            if (!snakeNPC.getSettings().getLookSettings().isLookClose()) {
                snakeNPC.setDefaultLooking(player);
            }
            // Saving after the flip makes the new value persist beyond this session.
            Statics.saveNPC(snakeNPC);
        } else if (displayName.equalsIgnoreCase(color("&6&l✦ &fMob Settings"))) {
            new MobSettingsMenu(snakeNPC).open(player);
        } else if (displayName.equalsIgnoreCase(color("&6&l✦ &fGlowing"))) {
            // The glowing submenu only opens when the running version is listed in
            // Statics.glowingEffect. Otherwise the player is told which versions are listed.
            if (Statics.glowingEffect.contains(Statics.version)) {
                new GlowingMenu(snakeNPC).open(player);
            } else {
                player.sendMessage(color(String.format("&cYour version is not supported. Allowed versions: %s", Arrays.toString(Statics.glowingEffect.toArray()))));
            }

        } else if (displayName.equalsIgnoreCase(color("&cBack"))) {
            new NPCMenu(snakeNPC).open(player);
            // Returning skips updateItems, since this menu is being replaced by NPCMenu.
            return;
        }
        // Runs after every other click, including clicks that matched no branch.
        updateItems();
    }

    @Override
    public void onClose(Player player) {

    }

    private void updateItems() {
        boolean lookClose = snakeNPC.getSettings().getLookSettings().isLookClose();
        boolean glowing = snakeNPC.getSettings().getGlowingSettings().isGlowing();
        // The icon shows the state, an ender eye when look close is on and an ender pearl when it
        // is off. Both variants keep the same name so onClick still matches.
        if (lookClose) {
            setItem(12, ItemBuilder.createItem(XMaterial.ENDER_EYE, 1, "&6&l✦ &fLook close", String.format("&fStatus %s", getStatus(lookClose)), "", "&7Click to change."));
        } else {
            setItem(12, ItemBuilder.createItem(XMaterial.ENDER_PEARL, 1, "&6&l✦ &fLook close", String.format("&fStatus %s", getStatus(lookClose)), "", "&7Click to change."));
        }
        if (glowing) {
            setItem(14, ItemBuilder.createItem(XMaterial.GLOWSTONE_DUST, 1, "&6&l✦ &fGlowing", String.format("&fStatus %s", getStatus(glowing)), "", "&7Click to change."));
        } else {
            setItem(14, ItemBuilder.createItem(XMaterial.GUNPOWDER, 1, "&6&l✦ &fGlowing", String.format("&fStatus %s", getStatus(glowing)), "", "&7Click to change."));
        }
        // The Mob Settings item in slot 13 is only placed for NPCs of type MOB.
        if (snakeNPC.getType() == NPCType.MOB) {
            snakeNPC.getSettings().getMobSettings();
            setItem(13, ItemBuilder.createItem(XMaterial.LEAD, 1, "&6&l✦ &fMob Settings", String.format("&fStatus %s", getStatus(glowing)), "", "&7Click to change."));
        }
        // Back sits at slot 18 and is matched in onClick by its translated name &cBack.
        setItem(18, Items.BACK("&cBack", "", "&7Click to go back."));
    }

    @Override
    public int getInvSize(ServerNPC serverNPC, String path) {
        return 3;
    }

    /**
     * Returns &-coded text that is embedded into lore strings passed to ItemBuilder.
     */
    private String getStatus(boolean active) {
        return (active ? "&a&lACTIVE" : "&c&lINACTIVE");
    }

    private String color(String toColor) {
        return ChatColor.translateAlternateColorCodes('&', toColor);
    }
}
