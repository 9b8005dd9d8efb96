package com.lorvelio.npcapi.enums;

/**
 * How a player clicked an NPC: an attack is a left click, any use of it a right click.
 */
public enum ClickType {
    /**
     * NPCInteractEvent carries this so handlers can tell the two clicks apart.
     */
    LEFT_CLICK, RIGHT_CLICK
}
