package com.lorvelio.npcapi.entities;

import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.settings.NPCSettings;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A loaded NPC, shown through packets to the players in its rendered set.
 */
public interface SnakeNPC {

    NPCSettings getSettings();

    NPCType getType();

    String getFileName();

    String getDisplayName();

    /**
     * The raw skin setting: a skin name, a PlaceholderAPI placeholder held for later, or an entity
     * type name that makes the NPC a mob.
     */
    String getSkin();

    UUID getUUID();

    int getEntityID();

    Location getLocation();

    World getWorld();

    SnakeHologram getHologram();

    /**
     * The players this NPC is shown to.
     */
    Set<UUID> getRendered();

    void show(Player player);

    void hide(Player player);

    void lookAt(Player player);

    void setDefaultLooking(Player player);

    /**
     * ItemSlot.getName() gives the game's name for the slot.
     */
    void equip(ItemSlot slot, ItemStack itemStack);

    void setGlowing(boolean glowing);

    /**
     * Sends the NPC's team, with its glow colour, to the players it is shown to.
     */
    void updateScore();

    boolean save();

    boolean isDeleted();

    void delete();
}
