// Stand-in for the Bukkit API of a 1.20.6 server: the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_CHICKEN_EGG, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_YES, UI_BUTTON_CLICK
}
