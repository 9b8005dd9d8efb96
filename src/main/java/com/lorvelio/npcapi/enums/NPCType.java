package com.lorvelio.npcapi.enums;

/**
 * A player-shaped NPC with a skin, or a mob NPC of any other entity type.
 */
public enum NPCType {
    /**
     * NPCSettings marks an NPC as a mob when its skin names a non-player entity type.
     */
    PLAYER, MOB
}
