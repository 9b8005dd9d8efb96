package com.lorvelio.npcapi.entities;

import com.lorvelio.npcapi.skins.SkinData;

/**
 * An NPC shaped as a player, wearing a skin.
 */
public interface PlayerNPC extends SnakeNPC {

    /**
     * The signed texture sent in this NPC's player profile.
     */
    SkinData getSkinData();
}
